package org.jalrenor.access.server.startup;

import java.io.File;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.access.server.config.mapping.MappingUtils;
import org.jalrenor.access.server.db.service.MasterKeyStorageService;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.util.ClockUtils;
import org.jalrenor.security.common.MasterKeyStatus;
import org.jalrenor.security.crypto.EncryptionWrapper;
import org.jalrenor.security.crypto.EncryptionWrapperFactory;
import org.jalrenor.security.util.MasterKeyUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Startup service for Access
 *
 */
@Component("accessStartupService")
public class AccessStartupServiceImpl implements AccessStartupService {

    private static final Logger log = LoggerFactory.getLogger(AccessStartupServiceImpl.class);

    /**
     * 1000 * 60 = 60000 ms, the one-minute default. The
     * jfrog.access.wait.for.master.key.timeout.ms property overrides it.
     */
    private static final long DEFAULT_WAIT_FOR_KEY_TIMEOUT = 1000 * 60;

    private InternalAccessHome internalAccessHome;
    private MasterKeyStorageService masterKeyService;

    @Autowired
    public AccessStartupServiceImpl(InternalAccessHome internalAccessHome, MasterKeyStorageService masterKeyService) {
        this.internalAccessHome = internalAccessHome;
        this.masterKeyService = masterKeyService;
    }

    /**
     * Runs once after injection. Any failure is thrown as a RuntimeException and stops this bean
     * from being created.
     */
    @PostConstruct
    public void init() {
        handleMasterKey();
    }

    /**
     * Order matters: the key is reconciled with the DB before anything is written to disk or
     * published. On a mismatch an exception is thrown, so nothing is saved.
     */
    private void handleMasterKey() {
        log.debug("Searching for Master key under home directory.");

        // If master key is there existing one is returned
        // If not new one is generated
        EncryptionWrapper masterKeyWrapper = getLocalMasterKeyWrapper();
        log.debug("Master key found.");

        // Get master key status
        MasterKeyStatus keyStatus = getKeyDetails(masterKeyWrapper);

        //TODO: What about key options setup in system
        if (validateOrInsertKeyIfNeeded(keyStatus)) {
            log.debug("Key validation/insertion succeeded.");
            File masterKeyFile = internalAccessHome.getMasterKeyFile();
            saveAndSecureMasterKey(masterKeyWrapper, masterKeyFile);
            internalAccessHome.setMasterEncryptionWrapper(masterKeyWrapper);
        }
    }

    /**
     * Search for exist master key, or create a new one and return representing wrapper object
     *
     * @return EncryptionWrapper the master key wrapper
     */
    private EncryptionWrapper getLocalMasterKeyWrapper() {
        // Precedence: non-blank system property, then the existing file, then a key derived from
        // communication.key, then a newly created key. Any failure is rethrown as a
        // RuntimeException.
        EncryptionWrapper masterEncryptionWrapper = null;
        File localMasterKeyFile = internalAccessHome.getMasterKeyFile();
        try {
            String keyText = System.getProperty("jfrog.master.key");
            if (StringUtils.isNotBlank(keyText)) {
                // System property supplied
                log.info("Got jfrog.master.key system param, using it as master.key");
                masterEncryptionWrapper = EncryptionWrapperFactory.aesKeyWrapperFromString(keyText);
            } else if (localMasterKeyFile.exists()) {
                // A master key file exists locally, no system property supplied
                log.info("Found master.key file at {}, using it as master.key", localMasterKeyFile.getAbsolutePath());
                masterEncryptionWrapper = EncryptionWrapperFactory.aesKeyWrapperFromFile(localMasterKeyFile);
            }

            if (masterEncryptionWrapper == null) {
                // Supplied master key text/file is not found, we'll create one ourselves
                log.info("No master.key was supplied (system prop or file), attempting to generate new master.key");
                masterEncryptionWrapper =
                        MasterKeyFromCommunicationKeyGenerator.tryToGenerateMasterKeyFromCommunicationKey(
                                internalAccessHome.getAccessHome(),
                                internalAccessHome.isBundledMode()
                        );
                if (masterEncryptionWrapper == null) {
                    log.debug("master.key not generated from communication.key, generating a new one.");
                    masterEncryptionWrapper = EncryptionWrapperFactory.createAesKeyFile();
                } else {
                    log.info("master.key generated from old communication.key");
                }
            }

            return masterEncryptionWrapper;

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private MasterKeyStatus getKeyDetails(EncryptionWrapper masterKeyWrapper) {
        // Install time is always 0 and the status is always on. Only the fingerprint and server
        // name vary.
        String serviceName = AccessStartupUtil.getServerName(internalAccessHome.getAccessHome());
        //TODO: Should we get installation id?
        return new MasterKeyStatus(masterKeyWrapper.getFingerprint(),
                MasterKeyStatus.MasterKeyStatusEnum.on,
                serviceName,
                0L);
    }

    /**
     * Returns true if this node inserted the fingerprint, or if the stored fingerprint matches
     * ours. A failed insert is treated as another server having inserted first.
     */
    private boolean validateOrInsertKeyIfNeeded(MasterKeyStatus fsKeyDetails) {
        MasterKeyStatus dbKeyInfo = masterKeyService.getMasterKeyInfo();
        boolean shouldVerifyAgainstDb = false;

        if (dbKeyInfo == null) {
            // DB doesn't have any key info available
            try {
                log.debug("Attempting to insert key fingerprint into the DB.");
                // We'll try to insert the fingerprint info into the DB.
                // Other servers might have done the same at the same time and this will fail for us.
                // In that case we will validate that the fingerprint inserted is our key
                masterKeyService.insertMasterKey(fsKeyDetails);
            } catch (AccessStorageException e) {
                log.debug("Could not insert key fingerprint into the DB. {}", e.getMessage());
                shouldVerifyAgainstDb = true;
            }
        } else {
            log.debug("DB already has master key associated.");
            shouldVerifyAgainstDb = true;
        }

        if (shouldVerifyAgainstDb) {
            return verifyKeyAgainstDb(fsKeyDetails);
        }

        return true;
    }

    /**
     * The DB is checked for our key id only, not for our key material.
     */
    private boolean verifyKeyAgainstDb(final MasterKeyStatus fsKeyDetails) {
        log.trace("Validating master key against the DB.");

        // Check the fingerprint
        boolean sameKey = masterKeyService.isKeyExists(fsKeyDetails.getKid());
        if (!sameKey) {
            File masterKeyFile = internalAccessHome.getMasterKeyFile();
            // A key derived or generated at startup cannot match an existing DB fingerprint. In
            // that case, wait for a real file and restart. The retry reads that file, so a second
            // mismatch throws and does not recurse again.
            if (!masterKeyFile.exists() && !masterKeyProvidedByParam()) {
                // No key supplied and none available in local filesystem
                log.warn(
                        "Found existing master key fingerprint in the DB, without master.key file. " +
                                "Please provide a master key file manually in '{}'.", internalAccessHome.getMasterKeyFile().getAbsolutePath()
                );
                // Wait for the key file to be supplied, then start over with it
                log.info("Access will wait for 1 minute until the key is supplied manually...");
                waitForKey();
                handleMasterKey();
                return false;
            }
            //TODO: What should somebody do to engage unlocked mode
            //       What's the full process in terms of configuring a 2nd node on the same DB
            String msg = "Master key mismatch. The provided master.key file does't match the DB fingerprint. " +
                    "Make sure your db.properties configurations are valid and the master key matches the DB you are trying to connect to.";
            throw new RuntimeException(msg);
        }
        return true;
    }

    private void waitForKey() {
        long start = ClockUtils.epochMillis();
        String path = internalAccessHome.getMasterKeyFile().getAbsolutePath();

        long timeout = MappingUtils.getSystemPropertyOrValue(
                "jfrog.access.wait.for.master.key.timeout.ms", DEFAULT_WAIT_FOR_KEY_TIMEOUT
        );
        // Polls every 2 s until the file exists or the timeout passes. An interrupt does not end
        // the wait.
        while (
                !internalAccessHome.getMasterKeyFile().exists() &&
                        ClockUtils.epochMillis() < start + timeout) {
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                log.debug("Interrupted while waiting for master key to be made available at '{}'", path);
            }
            log.debug("Access is still waiting for master.key file to be made available at '{}'", path);
        }

        // Checked once more so that a file appearing right at the deadline is still accepted.
        if (!internalAccessHome.getMasterKeyFile().exists()) {
            throw new RuntimeException("Timed out waiting for master.key file to be made available at " + path);
        }
    }

    /**
     * Never overwrites an existing file. A key from the system property is never written to disk.
     */
    private void saveAndSecureMasterKey(EncryptionWrapper masterKeyWrapper, File targetKeyFile) {
        boolean keyProvidedByParam = masterKeyProvidedByParam();
        //Save if needed
        if (!targetKeyFile.exists() && !keyProvidedByParam) {
            MasterKeyUtils.saveMasterKeyToFile(targetKeyFile, masterKeyWrapper);
        }
    }

    private boolean masterKeyProvidedByParam() {
        return StringUtils.isNotBlank(System.getProperty("jfrog.master.key"));
    }
}
