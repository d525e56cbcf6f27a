/*
 * Resolves this node's master key at startup and reconciles it with the fingerprint held in shared
 * storage through masterKeyService, which must be assigned before handleMasterKey runs.
 * handleMasterKey picks a key source and calls matchesStoredFingerprint to claim or check the
 * stored fingerprint. Only after that check does it persist a generated key and hand the key to
 * setMasterKeyEncryptionWrapper. A generated key that loses to an existing fingerprint is dropped;
 * the method then waits for the master.key file and starts over.
 */
package org.jalrenor.access.key.master;

import com.jalrenor.sysconf.SysConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.key.master.status.DbMasterKeyStatus;
import org.jalrenor.access.key.master.status.DbMasterKeyStatus.DbMasterKeyStatusEnum;
import org.jalrenor.security.crypto.AesEncryptionWrapper;
import org.jalrenor.security.crypto.EncryptionWrapper;
import org.jalrenor.security.crypto.EncryptionWrapperFactory;

/**
 * Finds the master key of this node and checks it against the fingerprint the cluster stored. The key is taken from
 * the configuration ({@link #getMasterKeyValue()}), else from the master.key file, else a new one is generated and
 * written to the master.key file. The first node stores the fingerprint; a node holding another key stops. A node
 * that has no key while a fingerprint is already stored waits for the master.key file to be supplied.
 */
@Slf4j
public abstract class MasterKeyBootstrapper {
    /**
     * Poll period of waitForKeyFile: the file is checked every 2 seconds until it appears or the
     * timeout runs out.
     */
    private static final long WAIT_INTERVAL_MILLIS = 2000L;

    private final SysConfig sysConfig;
    protected MasterKeyStorage masterKeyService;

    protected MasterKeyBootstrapper(SysConfig sysConfig) {
        this.sysConfig = sysConfig;
    }

    /**
     * @return the master key given in the configuration (hex)
     */
    protected abstract Optional<String> getMasterKeyValue();

    /**
     * Milliseconds added to System.currentTimeMillis() to form the deadline in waitForKeyFile.
     * With zero or less, the loop does not sleep and the file is checked once.
     */
    protected abstract long getWaitForKeyTimeoutValue();

    protected abstract void setMasterKeyEncryptionWrapper(EncryptionWrapper encryptionWrapper);

    protected abstract EncryptionWrapper generateNewMasterKey();

    /**
     * @return the name this node stores with the fingerprint
     */
    protected abstract String getServiceName();

    public void handleMasterKey() {
        File masterKeyFile = new File(sysConfig.helper().getMasterKeyFile());
        Optional<String> configuredKey = getMasterKeyValue();
        EncryptionWrapper masterKey;
        boolean generated = false;
        // Sources are tried in order: configuration, then file, then generation. Only a generated
        // key is ever written to the file here.
        if (configuredKey.isPresent()) {
            log.info("Using the master key given in the configuration");
            masterKey = EncryptionWrapperFactory.aesKeyWrapperFromString(configuredKey.get());
        } else if (masterKeyFile.isFile()) {
            log.info("Using the master key in {}", masterKeyFile.getAbsolutePath());
            masterKey = EncryptionWrapperFactory.aesKeyWrapperFromString(readKeyFile(masterKeyFile));
        } else {
            log.info("No master key supplied, generating a new one");
            masterKey = generateNewMasterKey();
            generated = true;
        }

        // A mismatch is fatal for a configured or file key. For a generated key it means another
        // node stored its fingerprint first, so the fresh key is discarded.
        if (!matchesStoredFingerprint(masterKey)) {
            if (!generated) {
                throw new IllegalStateException("Master key mismatch: the master key of this node does not match the "
                        + "fingerprint stored in the database. Supply the cluster's master key in "
                        + masterKeyFile.getAbsolutePath());
            }
            log.warn("The database already holds a master key fingerprint; supply that master key in '{}'",
                    masterKeyFile.getAbsolutePath());
            waitForKeyFile(masterKeyFile);
            // Once waitForKeyFile returns, the file exists, so with no configured key the retry
            // reads the file. A mismatch then throws instead of recursing again.
            handleMasterKey();
            return;
        }
        // The file is written only after the fingerprint check passes, so a losing generated key
        // never reaches disk.
        if (generated) {
            writeKeyFile(masterKeyFile, masterKey);
        }
        setMasterKeyEncryptionWrapper(masterKey);
    }

    /**
     * Stores the fingerprint when none is stored; otherwise (or when another node stored one first) checks it.
     */
    private boolean matchesStoredFingerprint(EncryptionWrapper masterKey) {
        String fingerprint = masterKey.getFingerprint();
        // The null check skips the insert when a fingerprint already exists. If two nodes race,
        // insertMasterKeyStatus returns false for the loser, which falls through to isKeyExists
        // and is compared like any later node.
        if (masterKeyService.getMasterKeyStatus() == null && masterKeyService.insertMasterKeyStatus(
                new DbMasterKeyStatus(fingerprint, DbMasterKeyStatusEnum.on, getServiceName(), 0L))) {
            log.debug("Stored the master key fingerprint");
            return true;
        }
        return masterKeyService.isKeyExists(fingerprint);
    }

    private void waitForKeyFile(File masterKeyFile) {
        long deadline = System.currentTimeMillis() + getWaitForKeyTimeoutValue();
        // Interruption restores the interrupt flag and stops waiting early; the check after the
        // loop then throws unless the file appeared.
        while (!masterKeyFile.isFile() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(WAIT_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (!masterKeyFile.isFile()) {
            throw new IllegalStateException("Timed out waiting for the master key file " + masterKeyFile.getAbsolutePath());
        }
    }

    private static String readKeyFile(File masterKeyFile) {
        try {
            // Surrounding whitespace such as a trailing newline is trimmed before the hex is
            // parsed.
            return Files.readString(masterKeyFile.toPath(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            throw new IllegalStateException("Could not read the master key file " + masterKeyFile.getAbsolutePath(), e);
        }
    }

    private static void writeKeyFile(File masterKeyFile, EncryptionWrapper masterKey) {
        // Only an AesEncryptionWrapper exposes the hex form to write, so a generated key of any
        // other type fails here.
        if (!(masterKey instanceof AesEncryptionWrapper aesKey)) {
            throw new IllegalStateException("Cannot store a master key of type " + masterKey.getClass().getName());
        }
        try {
            // Parent directories are created first. On file systems with POSIX support the file is
            // then limited to owner read and write; elsewhere permissions stay as created.
            Files.createDirectories(masterKeyFile.getParentFile().toPath());
            Files.writeString(masterKeyFile.toPath(), aesKey.getKeyHex(), StandardCharsets.UTF_8);
            if (masterKeyFile.toPath().getFileSystem().supportedFileAttributeViews().contains("posix")) {
                Files.setPosixFilePermissions(masterKeyFile.toPath(), PosixFilePermissions.fromString("rw-------"));
            }
            log.info("Stored the new master key in {}", masterKeyFile.getAbsolutePath());
        } catch (IOException e) {
            throw new IllegalStateException("Could not write the master key file " + masterKeyFile.getAbsolutePath(), e);
        }
    }
}
