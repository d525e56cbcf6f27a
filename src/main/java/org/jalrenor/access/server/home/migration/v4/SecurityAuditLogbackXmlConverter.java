/*
 * Migration step that, when the home's logger config file exists, renames it using a backup name
 * template and writes the bundled /default/logback.xml in its place. A missing file leaves the
 * home untouched. isMigrated treats the step as done when the etc directory holds a file matching
 * the backup name pattern. IO failures are rethrown as RuntimeException.
 */
package org.jalrenor.access.server.home.migration.v4;

import ch.qos.logback.core.rolling.helper.FileFilterUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.home.migration.EnvironmentConfig;
import org.jalrenor.access.server.home.migration.EnvironmentConverter;
import org.jalrenor.common.FileUtils;

/**
 * This converter backs up the existing logback.xml and replaces it with the bundled default logback.xml.
 */
public class SecurityAuditLogbackXmlConverter
        implements EnvironmentConverter {

    @Override
    public void convert(EnvironmentConfig config) {
        AccessHome accessHome = config.getAccessHome();
        File logbackXml = accessHome.getLoggerConfigFile();
        if (logbackXml.exists()) {
            replaceLogbackXml(logbackXml);
        }
    }

    private void replaceLogbackXml(File loggerConfigFile) {
        try {
            // The rename runs before the copy so the old content is kept under the backup name
            // before the original path is written.
            FileUtils.renameFileToTemplate(loggerConfigFile, "logback.xml.date.${date}.backup");
            try (InputStream stream = SecurityAuditLogbackXmlConverter.class.getResourceAsStream("/default/logback.xml")) {
                Files.copy(stream, loggerConfigFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new RuntimeException("Could not override logback.xml file.", e);
        }
    }

    public static boolean isMigrated(AccessHome accessHome) {
        // Any match counts, so a single earlier backup is enough to treat the home as migrated.
        return FileFilterUtil.filesInFolderMatchingStemRegex(accessHome.getEtcDir(), "logback\\.xml.date.\\d+\\.backup").length > 0;
    }

}
