/*
 * Exposes the access home's logback configuration and its environment version as one migratable
 * config. The constructor reads the version file in the data directory and, only when that yields
 * a version, parses the logger config file into a JDOM document; otherwise it holds an empty
 * document. Callers may swap the document through setLogback, then save writes it back after first
 * renaming the existing file with a backup template, and updateVersion records the new version
 * string. getConfigVersion falls back to the latest version when the file is missing, blank or
 * unparsable.
 */
package org.jalrenor.access.server.home.migration;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jdom2.Document;
import org.jdom2.output.Format;
import org.jdom2.output.LineSeparator;
import org.jalrenor.access.migration.api.MigratableConfig;
import org.jalrenor.access.migration.api.MigratableConfigVersion;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.common.XmlUtils;

@Slf4j
public class EnvironmentConfig implements MigratableConfig {
    private final AccessHome accessHome;
    private final File envVersionFile;
    /**
     * Mutable: starts as the parsed logger config or an empty Document, and is what save()
     * serializes.
     */
    private Document logback;

    public EnvironmentConfig(@Nonnull AccessHome accessHome) {
        this.accessHome = Objects.requireNonNull(accessHome, "access home is required");
        this.envVersionFile = new File(accessHome.getDataDir(), "access.env.version");
        // Must run after envVersionFile is assigned, because getLogbackDocument reads the version
        // through it.
        this.logback = getLogbackDocument();
    }

    private Document getLogbackDocument() {
        // A missing, blank or unparsable version file yields an empty document, and then the
        // logger config file is not read at all.
        if (readEnvVersionFile() == null) {
            return new Document();
        }

        File loggerConfigFile = accessHome.getLoggerConfigFile();
        if (!loggerConfigFile.exists()) {
            return new Document();
        }

        try {
            String content = FileUtils.readFileToString(loggerConfigFile, StandardCharsets.UTF_8);
            return XmlUtils.parse(content);
        } catch (IOException e) {
            // A read failure makes construction fail with IllegalArgumentException.
            throw new IllegalArgumentException("Failed to read logback.xml file", e);
        }
    }

    public Document getLogback() {
        return logback;
    }

    public void setLogback(Document logback) {
        this.logback = logback;
    }

    @Nonnull
    public AccessHome getAccessHome() {
        return accessHome;
    }

    @Nonnull
    @Override
    public String getConfigName() {
        return "Access Home";
    }

    @Nonnull
    @Override
    public MigratableConfigVersion getConfigVersion() {
        // Reads the file again on every call rather than caching a value.
        EnvironmentVersion environmentVersion = readEnvVersionFile();
        if (environmentVersion != null) {
            return environmentVersion;
        }
        // A home without a usable version file reports the last enum constant, currently "14".
        return EnvironmentVersion.current();
    }

    @Nullable
    private EnvironmentVersion readEnvVersionFile() {
        try {
            if (!envVersionFile.exists()) {
                return null;
            }
            String content = FileUtils.readFileToString(envVersionFile, StandardCharsets.UTF_8);
            // Special case: empty file
            if (StringUtils.isBlank(content)) {
                return null;
            }
            // Trimmed so "7\n" matches "7"; an IllegalArgumentException from parsing is caught
            // below and treated as no version.
            return EnvironmentVersion.fromVersionString(content.trim());
        } catch (IOException e) {
            // An I/O failure is propagated, unlike a parse failure, which is only logged.
            throw new RuntimeException("Failed to read environment version from file '" + envVersionFile.getAbsolutePath() + "'", e);
        } catch (IllegalArgumentException e) {
            log.warn("Failed to parse environment version from file '{}'", envVersionFile.getAbsolutePath(), e);
            return null;
        }
    }

    @Override
    public void save() {
        File loggerConfigFile = accessHome.getLoggerConfigFile();
        try {
            // The rename comes before the write so the old content is kept under the backup name;
            // a failure in either step becomes IllegalStateException.
            org.jalrenor.common.FileUtils.renameFileToTemplate(loggerConfigFile, "logback.xml.date.${date}.backup"); // keep backup
            FileUtils.writeStringToFile(loggerConfigFile, outputString(logback), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Could not override logback.xml file.", e);
        }
    }

    @Override
    public void updateVersion(@Nonnull MigratableConfigVersion version) {
        try {
            // Replaces the whole file content with the bare version string, the format
            // readEnvVersionFile expects.
            FileUtils.write(envVersionFile, version.getVersionString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Failed to write updated version '" + version + "' to file '"
                    + envVersionFile.getAbsolutePath() + "'", e);
        }
    }

    /**
     * Pretty-prints with four-space indentation and the platform line separator.
     */
    private String outputString(Document xml) {
        return XmlUtils.outputString(Format.getPrettyFormat()
                .setLineSeparator(LineSeparator.SYSTEM)
                .setIndent("    "), xml);
    }
}
