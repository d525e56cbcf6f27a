package org.jalrenor.access.server.home;

import java.io.File;
import java.io.FileFilter;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.security.crypto.DummyEncryptionWrapper;
import org.jalrenor.security.crypto.EncodingType;
import org.jalrenor.security.crypto.EncryptionWrapper;
import org.jalrenor.security.crypto.EncryptionWrapperFactory;
import org.jalrenor.security.crypto.result.DecryptionStringResult;
import org.jalrenor.storage.DbProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.PropertyResolver;

/**
 * Access home when running bundled. DB config, Derby paths and key files resolve against the
 * Artifactory home unless the jfrog.access.bundled.* flags select Access's own.
 */
public class BundledInternalAccessHome extends InternalAccessHome {
    private static final Logger log = LoggerFactory.getLogger(BundledInternalAccessHome.class);
    private static final EncryptionWrapper DUMMY_WRAPPER = new DummyEncryptionWrapper();
    private static final int NUM_OF_FALLBACK_KEYS = 3;
    private final ArtifactoryHomeAdapter artHome;
    private final PropertyResolver propertyResolver;

    BundledInternalAccessHome(@Nonnull AccessHome accessHome, @Nonnull PropertyResolver propertyResolver) {
        super(accessHome);
        this.artHome = new ArtifactoryHomeAdapter(accessHome);
        this.propertyResolver = Objects.requireNonNull(propertyResolver, "property resolver is required");
    }

    /**
     * Database config file might have been changed during the Migration (Artifactory version < 5).
     * In that case expect storage.properties, storing the database config (connection info) on an older version.
     * In any subsequent run from that moment on, the DB config file - db.properties would be taken as before.
     *
     * @return the db config file to be used for the Access service on this run.
     */
    @Override
    @Nonnull
    public File getDbConfigFile() {
        if (isPropertyTrue("jfrog.access.bundled.use.own.db.properties")) {
            return super.getDbConfigFile();
        }
        File dbPropsFile = artHome.getDbPropertiesFile();
        if (!dbPropsFile.exists()) {
            log.debug("File '{}' does not exist, checking for storage.properties", dbPropsFile.getAbsolutePath());
            // consider the storage.properties only as a last resort
            File storagePropsFile = artHome.getObsoleteStoragePropertiesFile();
            // storage.properties is used only when db.properties is missing. If neither exists,
            // the missing db.properties path is returned and getDbConfig throws.
            if (storagePropsFile.exists()) {
                log.info("db.properties file does not exist, found storage.properties file instead: '{}'. Assuming first run after upgrade from "
                        + "Artifactory 4.x to 5.x", storagePropsFile.getAbsolutePath());
                return storagePropsFile;
            }
        }
        return dbPropsFile;
    }

    @Override
    public boolean isBundledMode() {
        return true;
    }

    public File getBundlingAppClientHomeDir() {
        return artHome.getAccessClientDir();
    }

    @Override
    @Nonnull
    public DbProperties getDbConfig() {
        File dbConfigFile = getDbConfigFile();
        if (dbConfigFile.exists()) {
            // Passes the Derby defaults, which follow the same bundled flags, so a Derby config
            // without explicit paths lands in the Artifactory data dir.
            return new BundledDbProperties(this, dbConfigFile, getDefaultDerbyDbHome(), getDefaultDerbyDbLog());
        } else {
            throw new IllegalStateException("DB config file does not exists: " + dbConfigFile);
        }
    }

    /**
     * @return the Derby DB home checking the flag that determines whether Access should settle for an
     * own Derby DB or the Artifactory bundled Derby DB shall be used -- backward compatibility.
     */
    @Override
    @Nonnull
    public String getDefaultDerbyDbHome() {
        // preserve the pre-upgrade in bundled mode (!!) - Derby DB folder
        if (isPropertyTrue("jfrog.access.bundled.use.own.derbydb.home")) {
            return super.getDefaultDerbyDbHome();
        }
        return artHome.getDefaultDerbyDbDir().getAbsolutePath();
    }

    @Override
    @Nonnull
    public String getDefaultDerbyDbLog() {
        return artHome.getDefaultDerbyDbLogFile().getAbsolutePath();
    }

    /**
     * Retrieves the locally installed key via the security folder with ${ARTIFACTORY_HOME}/etc/ or
     * an HA cluster etc folder.
     */
    private EncryptionWrapper getArtifactoryEncryptionWrapper() {
        File artifactoryKeyFile = artHome.getArtifactoryKeyFile();
        if (!artifactoryKeyFile.exists()) {
            // Without a key file, a dummy wrapper is returned instead of failing.
            return DUMMY_WRAPPER;
        }
        // Fallback keys are searched beside the key file and accepted only if their path contains
        // security/artifactory.key with the platform separator.
        return EncryptionWrapperFactory.createMasterWrapper(artifactoryKeyFile,
                artifactoryKeyFile.getParentFile(),
                NUM_OF_FALLBACK_KEYS,
                new ArtifactoryEncryptionKeyFileFilter(ArtifactoryHomeAdapter.SECURITY_ARTIFACTORY_KEY_LOCATION));
    }

    private EncryptionWrapper getArtifactoryMasterEncryptionWrapper() {
        File artifactoryMasterKeyFile = artHome.getMasterKeyFile();
        // The jfrog.master.key system property is used only when the key file does not exist
        if (!artifactoryMasterKeyFile.exists()) {
            String key = System.getProperty("jfrog.master.key");
            if (StringUtils.isNotBlank(key)) {
                return EncryptionWrapperFactory.aesKeyWrapperFromString(key);
            }
            return DUMMY_WRAPPER;
        }
        return EncryptionWrapperFactory.aesKeyWrapperFromFile(artifactoryMasterKeyFile);
    }

    /**
     * Returns the master key file under the Artifactory etc folder.
     */
    @Override
    public File getMasterKeyFile() {
        return artHome.getMasterKeyFile();
    }

    private boolean isPropertyTrue(String propertyKey) {
        // A missing property, or any value other than "true" (case-insensitive), reads as false.
        return Boolean.parseBoolean(propertyResolver.getProperty(propertyKey));
    }

    private static class BundledDbProperties extends DbProperties {
        private BundledInternalAccessHome home;

        BundledDbProperties(BundledInternalAccessHome home, File dbPropertiesFile, String defaultDbHome, String defaultDbLog) {
            super(dbPropertiesFile, defaultDbHome, defaultDbLog);
            this.home = home;
        }

        @Override
        public String getPassword() {
            return decryptIfNeeded(super.getPassword());
        }

        String decryptIfNeeded(String password) {
            // The two encodings are tested in this order. A password matching neither is returned
            // unchanged.
            if (isArtifactoryEncrypted(password)) {
                // The key file and the wrapper are resolved again on every call, so key changes on
                // disk are picked up.
                File keyFile = home.artHome.getArtifactoryKeyFile();
                if (keyFile.exists()) {
                    return home.getArtifactoryEncryptionWrapper().decryptIfNeeded(password).getDecryptedData();
                } else {
                    // Only a warning is logged here, and the still-encrypted value is returned as
                    // the password.
                    log.warn("Encrypted password found and no Master Key file exists at " + keyFile.getAbsolutePath());
                }
            } else if (isMasterEncrypted(password)) {
                File masterKeyFile = home.artHome.getMasterKeyFile();
                // The jfrog.master.key system property is used only when the key file does not exist
                if (!masterKeyFile.exists()) {
                    String key = System.getProperty("jfrog.master.key");
                    if (StringUtils.isBlank(key)) {
                        throw new RuntimeException("Your database password in " + home.artHome.getHomeDir().getAbsoluteFile()
                                + "/etc/db.properties is encrypted, but no ${ARTIFACTORY_HOME}/etc/security/master.key file exists.");
                    }
                }
                // Any decryption error is rethrown as a RuntimeException naming db.properties. The
                // full stack trace goes only to the debug log.
                try {
                    // catch any exceptions decrypting, skip and throw errors here
                    DecryptionStringResult result = home.getArtifactoryMasterEncryptionWrapper().decryptIfNeeded(password);
                    password =  result.getDecryptedData();
                } catch (Exception e) {
                    String msg = "Could not decrypt encrypted password in " + home.artHome.getHomeDir().getAbsoluteFile() + "/etc/db.properties.";
                    log.error(msg, e.getMessage());
                    log.debug(msg,e);
                    throw new RuntimeException(msg);
                }
            }
            return password;
        }

        private static boolean isArtifactoryEncrypted(String in) {
            return EncodingType.ARTIFACTORY_MASTER.isEncodedByMe(in);
        }

        private boolean isMasterEncrypted(String in) {
            return EncodingType.JFROG_AES_128.isEncodedByMe(in);
        }
    }

    private class ArtifactoryEncryptionKeyFileFilter implements FileFilter {
        private final String keyFileName;

        ArtifactoryEncryptionKeyFileFilter(String keyFileName) {
            this.keyFileName = keyFileName;
        }

        @Override
        public boolean accept(File pathname) {
            // A null file is rejected. Matching is a substring test on the absolute path, not an
            // exact name.
            return pathname != null && pathname.getAbsolutePath().contains(keyFileName);
        }
    }
}
