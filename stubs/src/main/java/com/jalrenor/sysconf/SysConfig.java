// Stand-in for the platform's system configuration library (com.jalrenor.sysconf.SysConfig), which is not
// published. Written from the program's callers: it reads a service home's etc/system.yaml and answers nested
// YAML values by dotted keys ("shared.node.id"), with defaults.
package com.jalrenor.sysconf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.yaml.snakeyaml.Yaml;

public class SysConfig {

    private final File homeDir;
    private final Map<String, String> values;

    /**
     * @param homeDir the service home; the configuration is read from {@code <homeDir>/etc/system.yaml}. A missing
     *                file gives an empty configuration (every lookup falls back to its default).
     */
    public SysConfig(File homeDir) {
        this.homeDir = homeDir;
        this.values = load(new File(new File(homeDir, "etc"), "system.yaml"));
    }

    /**
     * The platform home: the working directory, absolute. (The program's own home comes from its home finder.)
     */
    public static File detectAbsoluteHomeDir() {
        return new File(System.getProperty("user.dir", ".")).getAbsoluteFile();
    }

    public Optional<String> get(String key) {
        return Optional.ofNullable(values.get(key));
    }

    public String get(String key, String defaultValue) {
        return get(key).orElse(defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return get(key).filter(StringUtils::isNotBlank).map(v -> Boolean.parseBoolean(v.trim())).orElse(defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return get(key).filter(StringUtils::isNotBlank).map(v -> Integer.parseInt(v.trim())).orElse(defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return get(key).filter(StringUtils::isNotBlank).map(v -> Long.parseLong(v.trim())).orElse(defaultValue);
    }

    public SysConfigHelper helper() {
        return new SysConfigHelper(this, homeDir);
    }

    private static Map<String, String> load(File file) {
        Map<String, String> result = new LinkedHashMap<>();
        if (!file.isFile()) {
            return result;
        }
        try (InputStream in = Files.newInputStream(file.toPath())) {
            Object root = new Yaml().load(in);
            if (root instanceof Map<?, ?> map) {
                flatten("", map, result);
            } else if (root != null) {
                throw new IllegalStateException("Expected a YAML map in " + file.getAbsolutePath());
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read " + file.getAbsolutePath(), e);
        }
        return result;
    }

    /**
     * Nested maps become dotted keys; a list becomes its comma-joined items; null values are left out.
     */
    private static void flatten(String prefix, Map<?, ?> map, Map<String, String> result) {
        map.forEach((k, v) -> {
            String key = prefix + k;
            if (v instanceof Map<?, ?> child) {
                flatten(key + ".", child, result);
            } else if (v instanceof Collection<?> list) {
                result.put(key, list.stream().map(String::valueOf).collect(Collectors.joining(",")));
            } else if (v != null) {
                result.put(key, String.valueOf(v));
            }
        });
    }
}
