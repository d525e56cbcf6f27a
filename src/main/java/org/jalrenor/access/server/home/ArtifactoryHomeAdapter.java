/*
 * Derives file locations in the parent home that contains the Access home: the etc and data
 * directories beside it, and the key, database and properties files under them. Cluster-wide
 * locations come from ha-node.properties in the etc directory, which is re-read on each call.
 * getClusterEtcDir turns its cluster.home or HA data dir entry into an ha-etc directory and yields
 * it only if it exists. A few file getters prefer that directory over the local etc.
 */
package org.jalrenor.access.server.home;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Resolves Artifactory home layout paths relative to the Access home.
 */
public class ArtifactoryHomeAdapter {

    static final String SECURITY_ARTIFACTORY_KEY_LOCATION = "security" + File.separator + "artifactory.key";
    private static final String SECURITY_MASTER_KEY_LOCATION = "security" + File.separator + "master.key";
    private static final String ARTIFACTORY_PROPS_FILE = "artifactory.properties";
    private static final String ARTIFACTORY_HA_NODE_PROPS_FILE = "ha-node.properties";
    private static final String ARTIFACTORY_DB_PROPS_FILE = "db.properties";
    private static final String ARTIFACTORY_SYSTEM_PROPS_FILE = "artifactory.system.properties";

    private final File homeDir;
    private final File etcDir;
    private final File dataDir;

    public ArtifactoryHomeAdapter(@Nonnull AccessHome accessHome) {
        Objects.requireNonNull(accessHome, "access home is required");

        // The home is the parent of the Access home dir, e.g. /opt/app/access gives home /opt/app
        // and etc /opt/app/etc. If that dir has no parent, getParentFile returns null and the
        // File(File, String) constructor makes etc and data relative paths.
        this.homeDir = accessHome.getHomeDir().getParentFile();
        this.etcDir = new File(homeDir, "etc");
        this.dataDir = new File(homeDir, "data");
    }

    @Nonnull
    public File getHomeDir() {
        return homeDir;
    }

    @Nonnull
    public File getEtcDir() {
        return etcDir;
    }

    @Nonnull
    public File getDbPropertiesFile() {
        return new File(etcDir, ARTIFACTORY_DB_PROPS_FILE);
    }

    @Nonnull
    public File getObsoleteStoragePropertiesFile() {
        // Prefer the cluster etc dir (also resolved from the HA data dir) when it exists
        File etcDir = getClusterEtcDir(true).orElse(getEtcDir());
        return new File(etcDir, "storage.properties");
    }

    @Nonnull
    public File getDefaultDerbyDbDir() {
        return new File(dataDir, "derby");
    }

    @Nonnull
    public File getDefaultDerbyDbLogFile() {
        return new File(homeDir, "logs" + File.separator + "derby.log");
    }

    @Nonnull
    public File getArtifactoryKeyFile() {
        // Try to use the cluster etc dir first in HA
        File etcDir = getClusterEtcDir(false).orElse(getEtcDir());
        // Unlike the storage file lookup, false here means only cluster.home can redirect the key,
        // never the HA data dir.
        return new File(etcDir, SECURITY_ARTIFACTORY_KEY_LOCATION);
    }

    @Nonnull
    public File getMasterKeyFile() {
        // Always resolves under the local etc dir, never the cluster etc dir.
        File etcDir = getEtcDir();
        return new File(etcDir, SECURITY_MASTER_KEY_LOCATION);
    }

    @Nonnull
    public File getLocalArtifactoryKeyFile() {
        return new File(etcDir, SECURITY_ARTIFACTORY_KEY_LOCATION);
    }

    @Nonnull
    public File getAccessClientDir() {
        return new File(etcDir, "security" + File.separator + "access");
    }

    @Nonnull
    public File getCommunicationKeyFile() {
        return new File(etcDir, "security" + File.separator + "communication.key");
    }

    @Nonnull
    public Optional<File> getClusterEtcDir(boolean useHaDataDir) {
        File clusterEtcDir = resolveClusterEtcDir(useHaDataDir);
        // Empty when there is no ha-node.properties, when neither key applies, or when the
        // resolved ha-etc dir is missing on disk.
        return Optional.ofNullable(clusterEtcDir).filter(File::exists);
    }

    @Nullable
    private File resolveClusterEtcDir(boolean useHaDataDir) {
        Optional<Properties> optHaNodeProperties = getHaNodeProperties();
        if (optHaNodeProperties.isPresent()) {
            final Properties haNodeProperties = optHaNodeProperties.get();
            File clusterHomeDir = null;
            // Set to cluster.home if exists
            String clusterHomePath = (String) haNodeProperties.get("cluster.home");
            // cluster.home wins. The HA data dir is consulted only when it is missing and
            // useHaDataDir is true. For example, artifactory.ha.data.dir=/mnt/ha/data gives
            // /mnt/ha/ha-etc.
            if (clusterHomePath != null) {
                clusterHomeDir = new File(clusterHomePath);
            } else if (useHaDataDir && haNodeProperties.get("artifactory.ha.data.dir") != null) {
                // Otherwise fall back to the parent of artifactory.ha.data.dir
                String haDataDirPath = (String) haNodeProperties.get("artifactory.ha.data.dir");
                // A data dir path with no parent, such as a bare "data", yields null here and so
                // no cluster etc dir.
                clusterHomeDir = new File(haDataDirPath).getParentFile();
            }
            return clusterHomeDir != null ? new File(clusterHomeDir, "ha-etc") : null;
        }
        return null;
    }

    @Nonnull
    public Optional<Properties> getHaNodeProperties() {
        File haNodePropertiesFile = getHaNodePropertiesFile();
        if (haNodePropertiesFile.exists()) {
            Properties haNodeProperties;
            // The file is parsed into a new Properties object on every call; any failure opening
            // or parsing it becomes a RuntimeException naming the absolute path.
            try (InputStream is = new FileInputStream(haNodePropertiesFile)) {
                haNodeProperties = new Properties();
                haNodeProperties.load(is);
            } catch (Exception e) {
                throw new RuntimeException("Failed to load HA node properties from file: " + haNodePropertiesFile.getAbsolutePath());
            }
            return Optional.of(haNodeProperties);
        }
        return Optional.empty();
    }

    @Nonnull
    private File getHaNodePropertiesFile() {
        return new File(etcDir, ARTIFACTORY_HA_NODE_PROPS_FILE);
    }

    public File getSystemProperties() {
        return new File(etcDir, ARTIFACTORY_SYSTEM_PROPS_FILE);
    }

    public File getArtifactoryPropertiesFile() {
        return new File(etcDir, ARTIFACTORY_PROPS_FILE);
    }

    public File getArtifactoryOldPropertiesFile() {
        // Same file name as getArtifactoryPropertiesFile, but under the data dir rather than etc.
        return new File(dataDir, ARTIFACTORY_PROPS_FILE);
    }
}
