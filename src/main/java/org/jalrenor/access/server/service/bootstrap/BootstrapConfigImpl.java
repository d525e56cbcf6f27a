/*
 * Supplies bootstrap settings from a properties file read once at construction, falling back to
 * prefixed JVM system properties. getProperty returns the file value when present, while
 * getPropertyJoinedList merges both sources. discard deletes the bootstrap config files through
 * the cleanup service, but the properties already loaded stay in memory.
 */
package org.jalrenor.access.server.service.bootstrap;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jalrenor.access.server.bootstrap.BootstrapConfig;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.server.service.backup.BackupFilesCleanup;
import org.springframework.stereotype.Service;

/**
 * Loads system configuration according to the following priority (first wins):
 * <ol>
 * <li> the bootstrap config file
 * <li> System properties prefixed with "jfrog.access."
 * </ol>
 */
@Service
public class BootstrapConfigImpl implements BootstrapConfig {

    private final InternalAccessHome internalAccessHome;
    private final BackupFilesCleanup backupFilesCleanup;
    private Properties props;

    public BootstrapConfigImpl(InternalAccessHome internalAccessHome, BackupFilesCleanup backupFilesCleanup) {
        this.internalAccessHome = internalAccessHome;
        this.backupFilesCleanup = backupFilesCleanup;
        // Loading in the constructor means a missing file yields empty properties and an
        // unreadable one makes construction fail.
        props = loadProperties();
    }

    @Override
    public void discard() {
        try {
            backupFilesCleanup.cleanBootstrapConfigFiles();
        } catch (IOException e) {
            // The IOException is rethrown unchecked, keeping it as the cause.
            throw new RuntimeException("Could not remove bootstrap config file.", e);
        }
    }

    @Override
    @Nullable
    public String getProperty(@Nonnull String key) {
        String value = props.getProperty(key);
        if (value == null) {
            value = System.getProperty("jfrog.access." + key);
        }

        return value;
    }

    @Override
    @Nullable
    public List<String> getPropertyJoinedList(@Nonnull String key, @Nonnull String separator) {
        String propValue = props.getProperty(key);
        // Unlike getProperty, both sources are read and combined, file values first; null is
        // returned only when neither is set.
        String sysValue = System.getProperty("jfrog.access." + key);
        if (propValue == null && sysValue == null) {
            return null;
        }

        List<String> values = Lists.newArrayList();
        // String.split treats the separator as a regular expression and drops trailing empty
        // strings; for example file value a,b and system value c with separator , give [a, b, c].
        Optional.ofNullable(propValue).ifPresent(v -> values.addAll(Arrays.asList(v.split(separator))));
        Optional.ofNullable(sysValue).ifPresent(v -> values.addAll(Arrays.asList(v.split(separator))));

        return values;
    }

    private Properties loadProperties() {
        Properties props = new Properties();
        File bootstrapConfigFile = internalAccessHome.getBootstrapConfigFile();
        if (bootstrapConfigFile.exists()) {
            // FileReader decodes the file with the platform default charset.
            try (Reader reader = new FileReader(bootstrapConfigFile)) {
                props.load(reader);
            } catch (IOException e) {
                throw new IllegalArgumentException(
                        "Could not load bootstrap config file: " + bootstrapConfigFile.getAbsolutePath(), e);
            }
        }

        return props;
    }

}
