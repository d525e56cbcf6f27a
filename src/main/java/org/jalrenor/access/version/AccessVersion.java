package org.jalrenor.access.version;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import lombok.Value;
import lombok.extern.slf4j.Slf4j;

/**
 * This program's version, read once from the build: the resource "access-version.properties" (keys version,
 * revision, timestamp, filled in by the build), else the jar manifest's Implementation-Version.
 */
@Slf4j
@Value
public class AccessVersion {
    static final String RESOURCE = "access-version.properties";
    static final String UNKNOWN = "unknown";

    private static final AccessVersion CURRENT = load();

    String name;
    String revision;
    String timestamp;

    public static AccessVersion current() {
        return CURRENT;
    }

    static AccessVersion load() {
        Properties properties = new Properties();
        try (InputStream in = AccessVersion.class.getResourceAsStream(RESOURCE)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            log.warn("Could not read {}", RESOURCE, e);
        }
        String manifestVersion = AccessVersion.class.getPackage().getImplementationVersion();
        return new AccessVersion(
                value(properties, "version", manifestVersion != null ? manifestVersion : UNKNOWN),
                value(properties, "revision", UNKNOWN),
                value(properties, "timestamp", UNKNOWN));
    }

    /**
     * A value the build did not fill in (still a "${...}" or "@...@" placeholder) counts as missing.
     */
    private static String value(Properties properties, String key, String fallback) {
        String value = properties.getProperty(key);
        if (value == null || value.isBlank() || value.startsWith("${") || value.startsWith("@")) {
            return fallback;
        }
        return value.trim();
    }
}
