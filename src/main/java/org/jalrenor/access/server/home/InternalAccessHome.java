/*
 * Gives the access home the file locations used by the server: derby database and log paths,
 * bootstrap config, JSON and security files, credentials, dated backup files and the master key.
 * The database properties are built once in the constructor from the system configuration and the
 * two derby paths. The remove methods rename the current bootstrap file to a dated name, then list
 * the files in the same directory that match a prefix and suffix, and let
 * FileUtils.cleanRollingFiles trim them to the given count.
 */
package org.jalrenor.access.server.home;

import com.google.common.collect.Lists;
import com.jalrenor.sysconf.SysConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.jalrenor.access.server.db.config.AccessDbProperties;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.FileUtils;
import org.jalrenor.storage.DbProperties;

/**
 * Access internal implementation of access home.
 *
 * @see AccessHome
 * @see org.jalrenor.config.home.JFrogHome
 */
public class InternalAccessHome {

    public static final String SYSTEM_PROP_PREFIX = "jfrog.access.";

    /**
     * Number of rolling files to keep before cleanup
     */
    public static final int FILES_TO_KEEP = 10;
    /**
     * access backup file prefix and suffix
     */
    public static final String ACCESS_BACKUP_FILE_PREFIX = "access.backup.";
    public static final String JSON_FILE_SUFFIX = ".json";
    /**
     * access.bootstrap-*.json/config files
     */
    public static final String ACCESS_BOOTSTRAP_FILE_PREFIX = "access.bootstrap-";
    public static final String ACCESS_BOOTSTRAP_SECURITY_FILE = "access.security.bootstrap.yml";
    public static final String CONFIG_FILE_SUFFIX = ".config";

    private final AccessHome accessHome;

    /**
     * Derby DB home
     */
    private final String defaultDbHome;
    /**
     * Derby log file
     */
    private final String derbyLogFilePath;
    /**
     * Created once in the constructor; nothing in this class replaces it later.
     */
    private final AccessDbProperties dbProperties;

    /**
     * Public default: derby lives at <data dir>/derby and its log at <logs dir>/derby.log.
     */
    public InternalAccessHome(AccessHome accessHome) {
        this(accessHome, accessHome.getDataDir().getAbsolutePath() + "/derby",
                accessHome.getLogsDir().getAbsolutePath() + "/derby.log");
    }

    InternalAccessHome(AccessHome accessHome, String defaultDbHome, String derbyLogFilePath) {
        this.accessHome = Objects.requireNonNull(accessHome, "access home is required");
        this.defaultDbHome = defaultDbHome;
        this.derbyLogFilePath = derbyLogFilePath;
        // Must come after the two path fields are assigned, because initDbProperties reads them;
        // done earlier, it would pass nulls.
        this.dbProperties = initDbProperties();
    }

    private AccessDbProperties initDbProperties() {
        return new AccessDbProperties(accessHome.getSysConf(), defaultDbHome, derbyLogFilePath);
    }

    public AccessHome getAccessHome() {
        return accessHome;
    }

    @Nonnull
    public DbProperties getDbConfig() {
        return dbProperties;
    }

    @Nonnull
    public String getDefaultDbHome() {
        return defaultDbHome;
    }

    @Nonnull
    public String getDerbyLogFilePath() {
        return derbyLogFilePath;
    }

    @Nonnull
    public File getBootstrapBackupFile() {
        return new File(accessHome.getEtcDir(), "access.bootstrap.json");
    }

    @Nonnull
    public File newBackupFile() {
        // The timestamp runs from year to second in fixed-width digits, so the backup names sort
        // in time order.
        String filename = ACCESS_BACKUP_FILE_PREFIX + ClockUtils.getFormattedDateTimeNow("yyyyMMddHHmmss")
                + JSON_FILE_SUFFIX;
        return new File(accessHome.getBackupDir(), filename);
    }

    @Nonnull
    public File getBootstrapConfigFile() {
        return new File(accessHome.getEtcDir(), "access.bootstrap.config");
    }

    /**
     * The dated config files and the dated JSON files share the access.bootstrap- prefix, so only
     * the suffix keeps each cleanup to its own kind.
     */
    public void removeBootstrapConfigFile(int maxBackupFiles) throws IOException {
        FileUtils.renameFileToTemplate(getBootstrapConfigFile(), "access.bootstrap-${date}.config");
        List<File> rollingFiles = getRelevantRollingFiles(accessHome.getEtcDir(), ACCESS_BOOTSTRAP_FILE_PREFIX, CONFIG_FILE_SUFFIX);
        FileUtils.cleanRollingFiles(rollingFiles, maxBackupFiles);
    }

    public void removeBootstrapBackupFile(int maxBackUpFiles) throws IOException {
        FileUtils.renameFileToTemplate(getBootstrapBackupFile(), "access.bootstrap-${date}.json");
        List<File> rollingFiles = getRelevantRollingFiles(accessHome.getEtcDir(), ACCESS_BOOTSTRAP_FILE_PREFIX, JSON_FILE_SUFFIX);
        FileUtils.cleanRollingFiles(rollingFiles, maxBackUpFiles);
    }

    @Nonnull
    public File getBootstrapSecurityFile() {
        return new File(accessHome.getEtcDir(), ACCESS_BOOTSTRAP_SECURITY_FILE);
    }

    public void removeBootstrapSecurityFile() throws IOException {
        Files.deleteIfExists(getBootstrapSecurityFile().toPath());
    }

    public void cleanBackupFiles(int maxBackUpFiles) {
        List<File> rollingFiles = getRelevantRollingFiles(accessHome.getBackupDir(), ACCESS_BACKUP_FILE_PREFIX, JSON_FILE_SUFFIX);
        FileUtils.cleanRollingFiles(rollingFiles, maxBackUpFiles);
    }

    @Nonnull
    public File getBootstrapAccessCredsFile() {
        return new File(accessHome.getEtcDir(), "bootstrap.creds");
    }

    public void removeBootstrapCredsFile() throws IOException {
        Files.deleteIfExists(getBootstrapAccessCredsFile().toPath());
    }

    /**
     * The path comes from the system configuration helper, not from the access home directories.
     */
    public File getMasterKeyFile() {
        return new File(getAccessHome().getSysConf().helper().getMasterKeyFile());
    }

    /**
     * File.listFiles returns null when the parent is not a readable directory; that case becomes
     * an empty list, so cleanup does nothing.
     */
    private List<File> getRelevantRollingFiles(File parent, String fileNamePrefix, String fileExtension) {
        File[] relevantFiles = parent.listFiles((dir, name) -> name.startsWith(fileNamePrefix) && name.endsWith(fileExtension));
        return relevantFiles != null ? Lists.newArrayList(relevantFiles) : new ArrayList<>();
    }

    public SysConfig getSysConf() {
        return accessHome.getSysConf();
    }

}
