/*
 * Builds an encryption key wrapper from Artifactory's communication.key, so a bundled Access
 * installation can use it as its master key. The single entry point checks in order that the
 * installation is bundled, that no master.key file exists yet, and that communication.key exists
 * and has non-blank content. It then passes that content to EncryptionWrapperFactory with the
 * JFROG_AES_128 encoding. Every skipped or failed step returns null, so callers must treat null as
 * meaning no generated key.
 */
package org.jalrenor.access.server.startup;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.home.ArtifactoryHomeAdapter;
import org.jalrenor.security.crypto.EncodingType;
import org.jalrenor.security.crypto.EncryptionWrapper;
import org.jalrenor.security.crypto.EncryptionWrapperFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates 'master.key' from Artifactory's 'communication.key'
 */
class MasterKeyFromCommunicationKeyGenerator {

    private static final Logger log = LoggerFactory.getLogger(MasterKeyFromCommunicationKeyGenerator.class);

    /**
     * Generates the EncryptionWrapper instance (to be used as master.key) from Artifactory's 'communication.key'
     * if one is not already provided AND running in bundled mode.
     */
    static EncryptionWrapper tryToGenerateMasterKeyFromCommunicationKey(AccessHome accessHome, boolean bundledInstallation) {
        ArtifactoryHomeAdapter artHome = new ArtifactoryHomeAdapter(accessHome);

        if (!bundledInstallation) {
            log.debug("Skipping auto master.key generation by communication.key reason: running mode is not bundled");
            return null;
        }

        File masterKeyFile = artHome.getMasterKeyFile();
        if (masterKeyFile.exists()) {
            log.debug("Skipping auto master.key generation by communication.key reason: master.key exist");
            return null;
        }

        File communicationKey = artHome.getCommunicationKeyFile();
        if (!communicationKey.exists()) {
            log.debug("Skipping auto master.key generation by communication.key reason: communication.key not exist");
            return null;
        }

        // Null from a read failure and whitespace-only content both fail isNotBlank, so both end
        // in the error branch below.
        String communicationKeyContent = tryToReadCommunicationKey(communicationKey);
        if (StringUtils.isNotBlank(communicationKeyContent)) {
            log.debug("Skipping auto master.key generation by communication.key reason: communication.key content is empty");
            return createMasterKeyFromCommunicationKey(communicationKeyContent);
        }

        log.error("Failed to generate master.key by communication.key reason: communication.key is empty");
        return null;
    }

    private static EncryptionWrapper createMasterKeyFromCommunicationKey(String communicationKeyContent) {
        try {
            // The raw file content, including any trailing newline, is passed on untrimmed; any
            // exception during key creation is logged and turned into null.
            return EncryptionWrapperFactory.createKeyWrapper(EncodingType.JFROG_AES_128, communicationKeyContent);
        } catch (Exception e) {
            log.error("Failed to generate master.key by communication.key reason:{}", e.getMessage());
            log.debug("Failed to generate master.key by communication.key reason:{}", e);
            return null;
        }
    }

    private static String tryToReadCommunicationKey(File communicationKey) {
        try {
            // Uses the overload without a charset, so the platform default encoding applies.
            return FileUtils.readFileToString(communicationKey);
        } catch (Exception e) {
            log.error("Failed to read communication.key, reason:{}", e.getMessage());
            log.debug("Failed to read communication.key, reason:{}", e);
            return null;
        }
    }
}
