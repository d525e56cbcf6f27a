// Stand-in for the platform's system configuration library (com.jalrenor.sysconf): derived values of a service
// home's system.yaml (key file locations, keys given in the configuration or kept in key files, router URL).
package com.jalrenor.sysconf;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class SysConfigHelper {

    private final SysConfig sysConfig;
    private final File homeDir;

    SysConfigHelper(SysConfig sysConfig, File homeDir) {
        this.sysConfig = sysConfig;
        this.homeDir = homeDir;
    }

    /**
     * {@code shared.security.masterKeyFile}, else {@code <home>/etc/security/master.key}.
     */
    public String getMasterKeyFile() {
        return sysConfig.get("shared.security.masterKeyFile")
                .orElseGet(() -> securityFile(new File(homeDir, "etc"), "master.key"));
    }

    /**
     * {@code shared.security.joinKeyFile}, else {@code <home>/etc/security/join.key}.
     */
    public String getJoinKeyFile() {
        return sysConfig.get("shared.security.joinKeyFile")
                .orElseGet(() -> securityFile(new File(homeDir, "etc"), "join.key"));
    }

    /**
     * A join key dropped in {@code <home>/bootstrap/etc/security/join.key} to join an existing cluster.
     */
    public String getBootstrapJoinKeyFile() {
        return securityFile(new File(new File(homeDir, "bootstrap"), "etc"), "join.key");
    }

    /**
     * The master key given in system.yaml ({@code shared.security.masterKey}), else the one in the master key file.
     */
    public Optional<String> getMasterKey() {
        Optional<String> configured = sysConfig.get("shared.security.masterKey").filter(StringUtils::isNotBlank);
        File masterKeyFile = new File(getMasterKeyFile());
        if (configured.isPresent() || !masterKeyFile.isFile()) {
            return configured;
        }
        try {
            return Optional.of(Files.readString(masterKeyFile.toPath(), StandardCharsets.UTF_8).trim()).filter(StringUtils::isNotBlank);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read " + masterKeyFile.getAbsolutePath(), e);
        }
    }

    /**
     * The join key given in system.yaml ({@code shared.security.joinKey}), else the one in the bootstrap join key
     * file. Both replace the stored key, so neither asks for verification.
     */
    public Optional<JoinKeyData> getJoinKeyData() {
        Optional<String> configured = sysConfig.get("shared.security.joinKey").filter(StringUtils::isNotBlank);
        if (configured.isPresent()) {
            return Optional.of(JoinKeyData.builder().key(configured.get().trim()).source("system.yaml")
                    .shouldVerify(false).build());
        }
        File bootstrapFile = new File(getBootstrapJoinKeyFile());
        if (bootstrapFile.isFile()) {
            try {
                String key = Files.readString(bootstrapFile.toPath(), StandardCharsets.UTF_8).trim();
                if (!key.isEmpty()) {
                    return Optional.of(JoinKeyData.builder().key(key).source("bootstrap file").shouldVerify(false)
                            .build());
                }
            } catch (IOException e) {
                throw new IllegalStateException("Failed to read " + bootstrapFile.getAbsolutePath(), e);
            }
        }
        return Optional.empty();
    }

    /**
     * {@code shared.router.url}, else the router's internal entry point on this machine
     * ({@code router.entrypoints.internalPort}, 8046).
     */
    public String getRouterUrl() {
        return sysConfig.get("shared.router.url").filter(StringUtils::isNotBlank)
                .orElseGet(() -> "http://localhost:" + sysConfig.getInt("router.entrypoints.internalPort", 8046));
    }

    private static String securityFile(File etcDir, String name) {
        return new File(new File(etcDir, "security"), name).getAbsolutePath();
    }
}
