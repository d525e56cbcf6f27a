package org.jalrenor.access.server.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.ImmutableList;
import com.google.common.hash.Hashing;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.PreDestroy;
import javax.security.auth.x500.X500Principal;
import javax.security.cert.CertificateEncodingException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.lang.StringUtils;
import org.jalrenor.access.server.bootstrap.BootstrapConfig;
import org.jalrenor.access.server.config.AccessSharedDataImpl;
import org.jalrenor.access.server.config.SharedDataService;
import org.jalrenor.access.server.config.mutable.AccessSharedData;
import org.jalrenor.access.server.exception.AccessException;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.exception.ConfigurationException;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.server.migration.CertificateMigration;
import org.jalrenor.access.server.model.Server;
import org.jalrenor.access.server.model.mapping.event.PostImportEntityEvent;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.backup.Backupable;
import org.jalrenor.access.server.service.bootstrap.BootstrapConfigImpl;
import org.jalrenor.access.server.service.communication.sync.AccessSyncChangeType;
import org.jalrenor.access.server.service.db.ServerStorageService;
import org.jalrenor.access.util.SecurityUtils;
import org.jalrenor.app.server.service.communication.sync.SyncChange;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.security.crypto.EncryptionWrapperFactory;
import org.jalrenor.security.crypto.JFrogCryptoHelper;
import org.jalrenor.security.file.PemHelper;
import org.jalrenor.security.file.SecurityFolderHelper;
import org.jalrenor.security.ssl.CertificateGenerationException;
import org.jalrenor.security.ssl.CertificateHelper;
import org.jalrenor.security.ssl.CertificateHelper.CryptoInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
@DependsOn("accessStartupService")
public class CertificateServiceImpl implements CertificateService, Backupable<String> {
    private static final Logger log = LoggerFactory.getLogger(CertificateServiceImpl.class);
    private static final String BACKUP_KEY = "encryption";
    private static final String ACCESS_BOOTSTRAP_PREFIX = "[ACCESS BOOTSTRAP]";
    private static final String PROP_SRC_PRIVATE_KEY = "key";
    private static final String PROP_SRC_CERT = "crt";

    private final AccessHome accessHome;
    private final ServerStorageService serverStorageService;
    private final InternalAccessHome internalAccessHome;
    private final CertificateMigration certificateMigration;
    private final SharedDataService sharedDataService;
    private final ApplicationEventPublisher eventPublisher;
    private AuthorizationService authorizationService;

    private PrivateKey privateKey;
    private Certificate rootCertificate;
    /**
     * Holds only the keys from the trusted folder. The root certificate key is added in
     * getTrustedPublicKeys.
     */
    private List<PublicKey> trustedPublicKeys = new ArrayList<>();
    private WatchService publicKeysWatch = null;
    /**
     * True right after a watch is created, until the next poll lists the folder once. False while
     * the listing depends on watch events.
     */
    private boolean watcherInitialized;

    @Autowired
    public CertificateServiceImpl(AccessHome accessHome, ServerStorageService serverStorageService, InternalAccessHome internalAccessHome,
                                  CertificateMigration certificateMigration, SharedDataService sharedDataService, ApplicationEventPublisher eventPublisher) {
        this.accessHome = accessHome;
        this.serverStorageService = serverStorageService;
        this.internalAccessHome = internalAccessHome;
        this.certificateMigration = certificateMigration;
        // Must come after accessHome is assigned, because the watcher setup reads the trusted keys
        // folder from it.
        watcherInitialized = initPublicKeysFolderWatcher();
        this.sharedDataService = sharedDataService;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public boolean initCryptoFiles() {
        // The bootstrap config is built fresh on each call, so current bootstrap properties are
        // used.
        BootstrapConfig bootstrapConfig = new BootstrapConfigImpl(internalAccessHome);

        return initInternal(bootstrapConfig);
    }

    /**
     * Initializes the private key and root certificate from bootstrap, db, existing files or generation.
     *
     * @return false if the key and certificate were taken from the db
     */
    private boolean initInternal(BootstrapConfig bootstrapConfig) {
        boolean shouldNotUpdateFingerprint = false;

        copyPrivateKeyAndCertFromBootstrapIfExists(bootstrapConfig);

        // Order matters here: a reset request wins, then keys already in the db, then home files
        // or new keys. The assignment inside the condition runs only when no reset happened, so
        // after a reset the method still returns true.
        if (resetKeyAndCertIfRequested(bootstrapConfig) ||
                // Attempt to use the keys stored in the db
                (shouldNotUpdateFingerprint = getKeyCertFromDbIfExists()) || // Otherwise use existing files or generate new ones
                initWithExistingOrGenerated()) {
            // Whatever source won, home must now hold a matching key and certificate. A mismatch
            // aborts startup here.
            ensureMatchingPrivateKeyAndCertFiles(accessHome.getAccessPrivateKeyFile(), accessHome.getAccessRootCertFile());
                // refresh cached version of the access server id since key is now present
                internalAccessHome.resetAccessServerId();

                // Runs after the server id refresh, and only when a pair was just resolved above.
                // A migrated certificate is pushed to the db with overwrite.
                migrateIfNeeded();
        }

        // The keystore is rebuilt from the home files on every init, after any migration, so it
        // always holds the current pair.
        createKeyStore();

        secureKeysPermissions();

        // Drops cached copies so later getters reread the files written above.
        resetCertAndKey();

        // refresh cached version of the access server id since key is now present
        internalAccessHome.resetAccessServerId();

        // Returns false only when the key and certificate came from the db. A reset, an import,
        // home files or generation all return true.
        return !shouldNotUpdateFingerprint;
    }

    /**
     * Copies the key and certificate provided by the bootstrap config into home, unless home already holds both.
     */
    private void copyPrivateKeyAndCertFromBootstrapIfExists(BootstrapConfig bootstrapConfig) {
        String srcPrivateKeyPath = bootstrapConfig.getProperty(PROP_SRC_PRIVATE_KEY);
        String srcCertPath = bootstrapConfig.getProperty(PROP_SRC_CERT);

        File srcPrivateKeyFile = srcPrivateKeyPath != null ? new File(srcPrivateKeyPath) : null;
        File srcCertFile = srcCertPath != null ? new File(srcCertPath) : null;
        File targetPrivateKey = accessHome.getAccessPrivateKeyFile();
        File targetRootCert = accessHome.getAccessRootCertFile();

        // Only if there's no pair of existing keys/certificate in home we would like to consider the files provided by the bootstrap configuration.
        try {
            // A corrupted pair in home is logged and then treated like a missing pair, so the
            // bootstrap files are considered.
            if (AccessCertificateUtil.keyAndCertFilesExist(targetPrivateKey, targetRootCert)) {
                return;
            }
        } catch (IllegalStateException e) { // The private key and/or root certificate files from home are corrupted
            log.trace("{} {}", ACCESS_BOOTSTRAP_PREFIX, e.getMessage(), e);
            log.warn("{} {}", ACCESS_BOOTSTRAP_PREFIX, e.getMessage());
        }

        if (AccessCertificateUtil.keyAndCertFilesExist(srcPrivateKeyFile, srcCertFile)) {
            log.info("{} Copying private key and root certificate files provided by bootstrap config.", ACCESS_BOOTSTRAP_PREFIX);
            log.debug("{} Copying private key and root certificate files provided by bootstrap config (private key: {}, certificate: {}).", ACCESS_BOOTSTRAP_PREFIX, srcPrivateKeyPath, srcCertPath);
            try {
                // Overwrite root certificate and private key under home if either of them are corrupted. We could confine only to any of them operate only if both exists, but because one is corrupted anyway it makes sense to overwrite.
                if (srcPrivateKeyFile != null) {
                    Files.copy(srcPrivateKeyFile.toPath(), targetPrivateKey.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }

                if (srcCertFile != null) {
                    Files.copy(srcCertFile.toPath(), targetRootCert.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (Exception e) {
                // This will handle wrapping of Access specific exceptions
                throw asRuntimeException(e);
            }
        } else if (srcPrivateKeyPath != null && srcCertPath != null) {
            // Thrown only when both paths are configured. With just one path set, nothing is
            // copied and no error is raised.
            throw new IllegalStateException("Both bootstrap private key and root certificate files do not exist in the given paths: [private key: " + srcPrivateKeyPath + ", certificate: " + srcCertPath + "].");
        }
    }

    private boolean initWithExistingOrGenerated() {
        Exception e;
        try {
            // Insert-only: an AlreadyExistsException means the db gained keys after the earlier db
            // check came back empty. The catch below then switches to the db pair so this node
            // matches the rest of the cluster.
            return keyFilesToDb(true) || generateKeyAndCertForInit();
        } catch (AlreadyExistsException aee){
            // The local files are moved aside before the db pair is read, because saveKeyAndCert
            // writes the db pair into the same paths.
            backupCurrentKeys();
            // Gives the node that inserted the keys time to finish before the db is read again.
            pause();
            try {
                // Still no pair after the wait means the state is inconsistent. That is reported
                // as a ConfigurationException.
                boolean keyCertFromDbIfExists = getKeyCertFromDbIfExists();
                if (!keyCertFromDbIfExists) {
                    String message = "Failed to resolve proper state of certificate and private key from db.";
                    log.trace(message, aee);
                    throw new ConfigurationException(message);
                }
                return true;
            } catch (Exception realError) {
                e = realError;
            }
        } catch (Exception realError){
            e = realError;
        }
        // Every path that does not return true ends here, so this method either returns true or
        // throws. It never returns false.
        log.error("Failed handle key retrieval from db: ", e);
        throw asRuntimeException(e);
    }

    private void backupCurrentKeys() {
        File certBackup = new File(accessHome.getAccessRootCertFile().getAbsolutePath() + "." + System.currentTimeMillis() + ".old");
        File keyBackup = new File(accessHome.getAccessPrivateKeyFile().getAbsolutePath() + "." + System.currentTimeMillis() + ".old");
        log.warn("Tried to init certificate and private key from generated or provided files, but db already had existing content which was introduced since a check was made by the bootstrap process. To allow Access to startup correctly with keys matching the entire cluster the keys will be pulled from the db. " +
                "The locally existing files will be renamed to " + certBackup.getAbsolutePath() + " and " + keyBackup.getAbsolutePath());
        try {
            Files.move(accessHome.getAccessPrivateKeyFile().toPath(), keyBackup.toPath());
            Files.move(accessHome.getAccessRootCertFile().toPath(), certBackup.toPath());
        } catch (Exception cantMove) {
            // Only logged. The db pair is still read and written over the home files.
            log.error("Can't backup keys: ", cantMove); // the process should retrieve keys from db still
        }
    }

    // This is the generation scenario in which we did not retrieve the db content assuming that there isn't anything there
    // Also we are in init mode thus we only generate keys if bootstrap didn't specify a scenario in which we should import them
    private boolean generateKeyAndCertForInit() {
        generateKeyAndCert(true);
        if (shouldVerifyLatestPrivateKey()) {
            verifyLatestPrivateKey(accessHome.getAccessPrivateKeyFile());
        }
        return true;
    }

    private void secureKeysPermissions() {
        try {
            // Both files get owner-only read and write (600).
            SecurityFolderHelper.setPermissionsOnSecurityFile(accessHome.getAccessPrivateKeyFile().toPath(), SecurityFolderHelper.PERMISSIONS_MODE_600);
            SecurityFolderHelper.setPermissionsOnSecurityFile(accessHome.getAccessRootCertFile().toPath(), SecurityFolderHelper.PERMISSIONS_MODE_600);

            // make sure folder access is ok just in case
            accessHome.verifyFolderPermissions();
        } catch (Exception e) {
            log.error("Failed validating keys permissions. {}", e.getMessage());
            throw asRuntimeException(e);
        }
    }

    private void migrateIfNeeded() {
        File privateKeyFile = accessHome.getAccessPrivateKeyFile();
        File rootCertFile = accessHome.getAccessRootCertFile();
        try {
            CryptoInfo cryptoInfo = ensureMatchingPrivateKeyAndCertFiles(privateKeyFile, rootCertFile);
            if (certificateMigration.migrateCertificates(cryptoInfo)) {
                keysToDb(privateKeyFile, rootCertFile, false);
            }
        } catch (Exception e) {
            throw asRuntimeException(e);
        }
    }

    /**
     * @return true if folder created or watch service was initialized
     */
    private boolean initPublicKeysFolderWatcher() {
        try {
            File trustedKeysFolder = accessHome.getTrustedKeysFolder();
            // In the constructor watcherInitialized is still false, so a watch is always created
            // there. A true return makes the next findFilesIfDirectoryUpdated list the folder
            // without waiting for an event.
            if (createTrustedKeysFolderIfNotExist(trustedKeysFolder) || !watcherInitialized) {
                publicKeysWatch = trustedKeysFolder.toPath().getFileSystem().newWatchService();
                trustedKeysFolder.toPath().register(publicKeysWatch, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
                return true;
            }
            return false;
        } catch (IOException e) {
            String message = "Can't create watch service for access public keys. " + e.getMessage();
            log.trace(message, e);
            throw new IllegalStateException(message);
        }
    }

    /**
     * @return true if folder created
     */
    private boolean createTrustedKeysFolderIfNotExist(File trustedKeysFolder) {
        // A plain file at this path also counts as missing. mkdirs then fails and an exception is
        // thrown.
        if (!trustedKeysFolder.exists() || !trustedKeysFolder.isDirectory()) {
            if (trustedKeysFolder.mkdirs()) {
                return true;
            } else {
                throw new IllegalStateException("Can't create folder " + trustedKeysFolder.getAbsolutePath());
            }
        }
        return false;
    }

    @PreDestroy
    public void preDestroy() throws IOException {
    	// Null only after the trusted folder vanished and no later call recreated the watch.
    	if(publicKeysWatch != null) {
	        publicKeysWatch.close();
    	}
    }

    private boolean shouldVerifyLatestPrivateKey() {
        // If the force reset flag is on, ignore the private key fingerprint check, since we know we will overwrite it
        if (internalAccessHome.getBootstrapResetRootKeysFile().exists()) {
            log.info(ACCESS_BOOTSTRAP_PREFIX + "\n" +
                    " **************************************************************\n" +
                    "*** Skipping verification of of the root private fingerprint ***\n" +
                    "****************************************************************\n" +
                    "*** Private key fingerprint will be overwritten ****************\n" +
                    " **************************************************************");
            return false;
        }
        return true;
    }

    private CryptoInfo ensureMatchingPrivateKeyAndCertFiles(File privateKeyFile, File certFile) {
        PrivateKey readPrivateKey = readPrivateKey(privateKeyFile);
        Certificate certificate;
        try {
            certificate = PemHelper.readCertificate(certFile);
        } catch (IOException e) {
            throw asRuntimeException(e);
        }
        return ensureMatchingPrivateKeyAndCert(readPrivateKey, certificate);
    }

    /**
     * Verify that a given certificate belongs to the private key generated by this Access instance.
     *
     * @param privateKey  Access private key
     * @param certificate public key certificate
     */
    private CryptoInfo ensureMatchingPrivateKeyAndCert(PrivateKey privateKey, Certificate certificate) {
        PublicKey publicKey = certificate.getPublicKey();
        KeyPair keyPair = new KeyPair(publicKey, privateKey);
        EncryptionWrapperFactory.ensureMatchingPrivatePublicKeys(keyPair);
        // The cast requires an X.509 certificate. Any other type fails with ClassCastException.
        return new CryptoInfo(keyPair, (X509Certificate) certificate);
    }

    @Override
    public String getKeyStorePassword() {
        // Hash keystore password based on access instance ID
        byte[] key = (internalAccessHome.getAccessServerId().getInstanceId() + "keyStorePass").getBytes();
        return Hashing.md5().hashBytes(key).toString();
    }

    @Override
    public String getKeyStoreCertificateAlias() {
        return internalAccessHome.getAccessServerId().getFormattedName();
    }

    /**
     * Create a PKCS12 keystore.
     */
    private void createKeyStore() {
        try {
            if (accessHome.getKeyStoreFile().exists()) {
                // If the keystore exists, delete it
                Files.delete(accessHome.getKeyStoreFile().toPath());
            }

            KeyStore ks = KeyStore.getInstance("PKCS12");
            // A KeyStore must be loaded before use. load(null, null) starts it empty.
            ks.load(null, null);

            // read private key
            File privateKeyFile =  accessHome.getAccessPrivateKeyFile();
            PrivateKey readPrivateKey = PemHelper.readPrivateKey(privateKeyFile);

            // read certificate
            File certFile =  accessHome.getAccessRootCertFile();
            Certificate[] chain = {PemHelper.readCertificate(certFile)};

            // Save the private key and the certificate chain into an entry in the keystore
            KeyStore.PrivateKeyEntry privateKeyEntry = new KeyStore.PrivateKeyEntry(readPrivateKey, chain);
            // The entry password and the store password are the same value.
            ks.setEntry(getKeyStoreCertificateAlias(), privateKeyEntry, new KeyStore.PasswordProtection(getKeyStorePassword().toCharArray()));

            try(FileOutputStream outputStream = new FileOutputStream(accessHome.getKeyStoreFile())) {
                ks.store(outputStream, getKeyStorePassword().toCharArray());
            }
        } catch (Exception e) {
            throw asRuntimeException(e);
        }
    }

    /**
     * @return the private key read from the PEM file.
     */
    private PrivateKey readPrivateKey(File pemFile) {
        try {
            return PemHelper.readPrivateKey(pemFile);
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to read private key PEM file: " + pemFile.getAbsolutePath(), e);
        }
    }

    private void generatePrivateKeyAndCertInternal() {
        try {
            log.info(ACCESS_BOOTSTRAP_PREFIX + " Generating private key and root certificate");
            // Private key:
            File privateKeyFile =  accessHome.getAccessPrivateKeyFile();
            SecurityFolderHelper.setPermissionsOnSecurityFolder(privateKeyFile.getParentFile());

            // Each generated pair uses a 2048-bit key.
            KeyPair keyPair = JFrogCryptoHelper.generateKeyPair(2048);
            PemHelper.savePrivateKey(privateKeyFile, keyPair.getPrivate());

            // Certificate:
            certificateMigration.createAndStoreCertificate(keyPair);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to generate and save private key and root certificate.", e);
        }
    }

    /**
     * Verify that last private key saved in the database belongs to us.
     * @param privateKeyFile provided private key.
     */
    private void verifyLatestPrivateKey(File privateKeyFile) {
        // With no server record at all, as on a fresh db, no check is made and any key is
        // accepted.
        Optional<Server> server = serverStorageService.findServerWithLastModifiedPrivateKey();
        // Absent on a not initialized database
        if (server.isPresent()) {
            log.debug(ACCESS_BOOTSTRAP_PREFIX + " Server with latest private key: {}", server.get().getUniqueName());

            String latestFingerprint = server.get().getPrivateKeyFingerprint();

            PrivateKey readPrivateKey = readPrivateKey(privateKeyFile);
            String fingerprint = SecurityUtils.calcFingerprint(readPrivateKey);
            // A server record with no fingerprint never matches, so the check fails as well.
            if (!fingerprint.equals(latestFingerprint)) {
                throw new IllegalStateException("The provided private does not match to the last reported private key fingerprints. provided: " + fingerprint + ", latest: " + latestFingerprint);
            }
        }
    }

    private boolean resetKeyAndCertIfRequested(BootstrapConfig bootstrapConfig) {
        try {
            // Take key and certificate from medium provided in the bootstrap properties
            // reset the pair if reset flag exists.
            File resetKeysFile = internalAccessHome.getBootstrapResetRootKeysFile();
            boolean shouldResetKeys = resetKeysFile.exists();
            if (!shouldResetKeys) {
                // access bootstrap should not reset key and certificate
                return false;
            }

            log.info(ACCESS_BOOTSTRAP_PREFIX + " {} file found. Attempting to reset private key and root certificate.", resetKeysFile.getName());

            // Bootstrap will attempt to import the keys
            if (tryToImportKeys(bootstrapConfig)) {
                return true;
            }

            // If there were no keys even after this reset, generate new keys
            log.info(ACCESS_BOOTSTRAP_PREFIX + " No keys were provided by bootstrap config file. Generating new private key and certificate.");
            // insertOnly false: the new pair replaces whatever the db already holds.
            generateKeyAndCert(false);

            // If we got here booting has a successful result.
            return true;
        } catch (IOException e) {
            throw asRuntimeException(e);
        }
    }

    private void generateKeyAndCert(boolean insertOnly) {
        generatePrivateKeyAndCertInternal();
        if (shouldVerifyLatestPrivateKey()) {
            File privateKeyFile =  accessHome.getAccessPrivateKeyFile();
            verifyLatestPrivateKey(privateKeyFile);
        }
        keyFilesToDb(insertOnly);
    }

    private boolean tryToImportKeys(BootstrapConfig config) throws IOException {
        // Resolve keys according to config file
        File toImportPrivateKeyFile = resolveFileFromBootstrapConf(config, PROP_SRC_PRIVATE_KEY);
        File toImportCertFile = resolveFileFromBootstrapConf(config, PROP_SRC_CERT);

        if (AccessCertificateUtil.keyAndCertFilesExist(toImportPrivateKeyFile, toImportCertFile)) {
            // Verify the provided key and certificate match
            ensureMatchingPrivateKeyAndCertFiles(toImportPrivateKeyFile, toImportCertFile);

            // If the force reset flag is on, ignore the private key fingerprint check, since we know we will overwrite it
            if (shouldVerifyLatestPrivateKey()) {
                verifyLatestPrivateKey(toImportPrivateKeyFile);
            }

            // Sync keys to db
            keysToDb(toImportPrivateKeyFile, toImportCertFile, false);

            if (toImportPrivateKeyFile != null && toImportCertFile != null) {
                moveKeysToHome(toImportPrivateKeyFile, toImportCertFile);
            }
            return true;
            // Both paths are configured but the files are missing
        } else if (toImportPrivateKeyFile != null && toImportCertFile != null) {
            throw new IllegalStateException(
                    "Both bootstrap private key and root certificate files do not exist " + "(private key: " + toImportPrivateKeyFile.getPath() + ", certificate: " + toImportCertFile.getPath() + ").");
        }
        return false;
    }

    /**
     *
     * @param insertOnly update db only if the current keypair does not exists there already.
     * @return true if db action taken
     */
    private boolean keyFilesToDb(boolean insertOnly) {
        File privateKeyFile =  accessHome.getAccessPrivateKeyFile();
        File rootCertFile =  accessHome.getAccessRootCertFile();
        if (AccessCertificateUtil.keyAndCertFilesExist(privateKeyFile, rootCertFile)) {
            // Verify the key and certificate in home match
            ensureMatchingPrivateKeyAndCertFiles(accessHome.getAccessPrivateKeyFile(), accessHome.getAccessRootCertFile());

            // Sync keys to db
            keysToDb(privateKeyFile, rootCertFile, insertOnly);
            return true;
        }
        return false;
    }

    /**
     * The stored value must match what getKeyCertFromDbIfExists reads back: Base64 of the key PEM,
     * then "$access$", then the certificate PEM. concatKeyAndCert has to produce that form.
     */
    private void keysToDb(File keyFile, File certFile, boolean insertOnly) {
        try {
            PrivateKey readPrivateKey = readPrivateKey(keyFile);
            Certificate certificate = PemHelper.readCertificate(certFile);
            String keyAndCert = AccessCertificateUtil.concatKeyAndCert(PemHelper.privateKeyAsPemString(readPrivateKey), PemHelper.certificateAsPemString(certificate));
            // insertOnly true leaves an existing db pair in place. Callers catch the resulting
            // AlreadyExistsException.
            sharedDataService.saveConfiguration(new AccessSharedDataImpl("access.keys", keyAndCert.getBytes()), insertOnly);
        } catch (IOException e) {
            throw asRuntimeException(e);
        }
    }

    private void moveKeysToHome(File srcPrivateKeyFile, File srcCertFile) throws IOException {
        String msg = ACCESS_BOOTSTRAP_PREFIX + " Copying private key and root certificate files provided by bootstrap config.";
        log.info(msg);
        log.debug("{} (private key: {}, certificate: {}).", msg, srcPrivateKeyFile.getPath(), srcCertFile.getPath());

        // If the force reset flag is on, ignore the private key fingerprint check, since we know we will overwrite it
        if (shouldVerifyLatestPrivateKey()) {
            verifyLatestPrivateKey(srcPrivateKeyFile);
        }
        Files.copy(srcPrivateKeyFile.toPath(), accessHome.getAccessPrivateKeyFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(srcCertFile.toPath(), accessHome.getAccessRootCertFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private boolean getKeyCertFromDbIfExists() {
        log.debug("{} Retrieving existing private key and root certificate from shared storage", ACCESS_BOOTSTRAP_PREFIX);
        AccessSharedData keysData = sharedDataService.getConfigurationData("access.keys");
        // Null, missing or zero-length data all mean no keys in the db.
        if (keysData == null || keysData.getData() == null || keysData.getData().length == 0) {
            // No stored pair. The caller falls through to home files or generation.
            return false;
        }

        // Extract key and cert as PEM from the shared data
        String decodedKeyAndCert = new String(Base64.getDecoder().decode(keysData.getData()));
        // Without the "$access$" separator, substringBefore returns the whole string and
        // substringAfter returns "". The half pair then fails the next check and is treated as no
        // keys in the db.
        String privateKeyPEM = StringUtils.substringBefore(decodedKeyAndCert, "$access$");
        // An empty half in the db is treated the same as no keys.
        String rootCrtPEM = StringUtils.substringAfter(decodedKeyAndCert, "$access$");

        boolean keysExistsInDb = AccessCertificateUtil.keyAndCertNotNullOrEmpty(privateKeyPEM, rootCrtPEM);

        // db does not contain keys, it should contain pair not half pair
        if(!keysExistsInDb) {
            return false;
        }

        // verify the pair from the db and save it to home
        log.debug("{} Retrieving existing private key and root certificate files provided by bootstrap", ACCESS_BOOTSTRAP_PREFIX);
        try {
            PrivateKey readPrivateKey = PemHelper.readPrivateKey(privateKeyPEM);
            Certificate certificate = PemHelper.readCertificate(rootCrtPEM);
            ensureMatchingPrivateKeyAndCert(readPrivateKey, certificate);
            // A verified db pair always replaces the home files, so this node ends up with the
            // cluster's keys.
            saveKeyAndCert(privateKeyPEM, rootCrtPEM);
            return true;
        } catch (IOException e) {
            throw asRuntimeException(e);
        }
    }

    private void resetCertAndKey() {
        rootCertificate = null;
        privateKey = null;
    }

    /**
     * @return requested file is specified in bootstrap configuration, or null if not.
     */
    private File resolveFileFromBootstrapConf(BootstrapConfig bootstrapConfig, String property) {
        String path = bootstrapConfig.getProperty(property);
        return path != null ? new File(path) : null;
    }

    /**
     * Unchecked exceptions, AccessException included, are returned unchanged so their type
     * survives. Checked ones are wrapped.
     */
    private RuntimeException asRuntimeException(Exception e) {
        if (e instanceof AccessException) {
            return (AccessException) e;
        } else if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        } else {
            return new RuntimeException(e);
        }
    }

    @Override
    @Nonnull
    public Certificate getRootCertificate() {
        initRootCertificateIfNeeded();
        return rootCertificate;
    }

    private void initRootCertificateIfNeeded() {
        if (rootCertificate == null) {
            try {
                rootCertificate = PemHelper.readCertificate(accessHome.getAccessRootCertFile());
            } catch (Exception e) {
                throw new IllegalStateException("Failed to read root certificate.", e);
            }
        }
    }

    @Nonnull
    public Certificate createAndSignCertificate(@Nonnull String subject, @Nonnull PublicKey subPublicKey,
                                                      @Nullable BigInteger serialNumber, @Nullable Long expireIn)
            throws CertificateGenerationException {
        // Only admins can issue certificates.
        authorizationService.assertAdmin();
        String issuerCN = internalAccessHome.getAccessServerId().getFormattedName();
        X500Principal iss = new X500Principal("CN=" + issuerCN);
        PrivateKey issPrivateKey = getPrivateKey();
        X500Principal sub = new X500Principal("CN=" + subject);
        // A missing serial number defaults to 1, so all such certificates share serial 1.
        serialNumber = serialNumber == null ? BigInteger.ONE : serialNumber;
        // A missing expiry means the largest possible value, in whatever unit
        // generateSignedCertificate expects.
        expireIn = expireIn == null ? Long.MAX_VALUE : expireIn;

        javax.security.cert.X509Certificate x509Cert = CertificateHelper.generateSignedCertificate(iss, issPrivateKey, sub,
                subPublicKey, serialNumber, expireIn, true, certificateMigration.getCertificateSchemaVersion());
        try {
            ByteArrayInputStream certStream = new ByteArrayInputStream(x509Cert.getEncoded());
            // Converts the javax.security.cert certificate into a java.security.cert one by
            // reparsing its encoded bytes.
            return CertificateFactory.getInstance("X509").generateCertificate(certStream);
        } catch (CertificateEncodingException | CertificateException e) {
            throw new IllegalStateException("Failed to convert X509 certificate.", e);
        }
    }

    @Override
    public List<PublicKey> getTrustedPublicKeys() {
        updatePublicKeys();
        // The root certificate key always comes first, followed by the keys from the trusted
        // folder.
        return ImmutableList.<PublicKey>builder()
                .add(getRootCertificate().getPublicKey())
                .addAll(trustedPublicKeys)
                .build();
    }

    private void updatePublicKeys() {
        File[] files = findFilesIfDirectoryUpdated();

        if (files == null) {
            return;
        }

        // The list is replaced wholesale. One unreadable .crt file throws and the previous list
        // stays.
        trustedPublicKeys = Stream.of(files)
                .map(this::fileToPublicKey)
                .collect(Collectors.toList());
    }

    private File[] findFilesIfDirectoryUpdated() {
        if (publicKeysWatch == null) {
            watcherInitialized = initPublicKeysFolderWatcher();
            if (!watcherInitialized) {
                return null;
            }
        }

        // poll() does not block. It returns null until the trusted keys folder has changed since
        // the last reset of the key.
        WatchKey watchKey = publicKeysWatch.poll();

        // watchKey is null for first time and each time until the folder is updated
        // skip if watchKey is null
        if (!watcherInitialized && watchKey == null) {
            return null;
        }
        watcherInitialized = false;

        // the watchKey is not null only when the folder is updated
        // therefore we should poll all the events after we have initialized the publicKeys
        // (to make sure that we will not miss new key files invocations)
        if (watchKey != null) {
            // The events are drained and the key is reset. A key that is not reset stops reporting
            // later changes, so the folder would never be reread.
            watchKey.pollEvents();
            watchKey.reset();
        }

        if (accessHome.getTrustedKeysFolder().exists()) {
            // Only files ending in ".crt" are read. If listFiles returns null, updatePublicKeys
            // keeps the old list.
            return accessHome.getTrustedKeysFolder().listFiles(new SuffixFileFilter(".crt"));
        } else {
            // The folder vanished. Dropping the watch makes the next call recreate the folder and
            // the watch. The empty array clears the trusted keys for now.
            try {
                publicKeysWatch.close();
            } catch (IOException e) {
                log.debug("Failed to close watch service for access public keys.", e);
            }
            publicKeysWatch = null;
            return new File[0];
        }
    }

    private PublicKey fileToPublicKey(File file) {
        try {
            return PemHelper.readCertificate(file).getPublicKey();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Nonnull
    @Override
    public PrivateKey getPrivateKey() {
        initPrivateKeyIfNeeded();
        return privateKey;
    }

    private void initPrivateKeyIfNeeded() {
        if (privateKey == null) {
            // Cached until resetCertAndKey or importContent clears it.
            privateKey = readPrivateKey(accessHome.getAccessPrivateKeyFile());
        }
    }

    /**
     * Backupable implementation.
     */

    @Override
    public String backupKey() {
        return BACKUP_KEY;
    }

    @Override
    public String exportContent() {
        try {
            String readPrivateKey = FileUtils.readFileToString(accessHome.getAccessPrivateKeyFile());
            String rootCrt = FileUtils.readFileToString(accessHome.getAccessRootCertFile());
            return AccessCertificateUtil.concatKeyAndCert(readPrivateKey, rootCrt);
        } catch (IOException e) {
            String message = "Failed to export private key and certificate files";
            log.trace(message, e);
            throw new IllegalStateException(message);
        }
    }

    @Override
    public void importContent(String content) {
        try {
            // Extract private key and certificate from the imported content
            String decoded = new String(Base64.getDecoder().decode(content));
            String privateKeyPEM = StringUtils.substringBefore(decoded, "$access$");
            String rootCrtPEM = StringUtils.substringAfter(decoded, "$access$");

            // Save key and certificate (overwritten)
            saveKeyAndCert(privateKeyPEM, rootCrtPEM);
            // make sure caches are force dropped
            privateKey = null;
            rootCertificate = null;
            // Overwrites the db pair with the imported one, even if it differs.
            keyFilesToDb(false);
        } catch (IOException e) {
            String message = "Error while importing private key and root crt";
            log.trace(message, e);
            throw new IllegalStateException(message, e);
        }
    }

    private void saveKeyAndCert(String privateKeyPEM, String rootCrtPEM) throws IOException {
        PemHelper.savePrivateKey(accessHome.getAccessPrivateKeyFile(), PemHelper.readPrivateKey(privateKeyPEM));
        PemHelper.saveCertificate(accessHome.getAccessRootCertFile(), PemHelper.readCertificate(rootCrtPEM));
    }

    @EventListener(PostImportEntityEvent.class)
    public void listenToPostImport(PostImportEntityEvent postImportEntityEvent){
        // Only the "encryption" entity, which is this service's backup key, triggers a cluster key
        // sync.
        if (BACKUP_KEY.equals(postImportEntityEvent.getEntityType())){
            notifySyncKeys();
        }
    }

    @Override
    public void notifySyncKeys() {
        // Notify cluster about the new keys provided by backup
        SyncChange syncChange = new SyncChange(AccessSyncChangeType.keyAndCertChange, ClockUtils.epochMillis(), null);
        eventPublisher.publishEvent(syncChange);
    }

    @Override
    public TypeReference type() {
        return new TypeReference<String>() {
        };
    }

    @Autowired
    public void setAuthorizationService(AuthorizationService authorizationService) {
        this.authorizationService = authorizationService;
    }

    private void pause() {
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            log.warn("Waiting for access server got interrupted", e);
            // Restores the interrupt flag so callers can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }


}
