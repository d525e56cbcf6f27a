/*
 * Loads, creates or imports a root certificate and its private key for the current tenant, and
 * stores the pair in the database and, when multi-tenancy is off, on disk. initializeCertificate
 * picks a source through resolveCertAndKey: system configuration first, then the bootstrap key and
 * cert files, then the database unless a reset file exists, and finally a freshly generated pair.
 * Subclasses supply the file locations, configuration keys, default certificate and validity
 * checks. The chosen pair is verified, persisted unless it came from the database, written to
 * files if needed, and then set as the tenant's pair. importCertificate and forceLoadFromDB end
 * with the same save-and-set steps.
 */
package org.jalrenor.access.server.service.certificate.handler;

import jakarta.annotation.Nonnull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.SharedDataService;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.service.configuration.SystemConfiguration;
import org.jalrenor.security.crypto.JFrogCryptoHelper;
import org.jalrenor.security.file.PemHelper;
import org.jalrenor.security.file.SecurityFolderHelper;
import org.jalrenor.security.ssl.CertificateGenerationException;
import org.springframework.context.ApplicationEventPublisher;

@Slf4j
public abstract class RootCertificateFileHandlerBase extends CertificateFileHandlerBase {

    /**
     * Supplies the tenant id that selects the per-tenant lock. It also decides whether files are
     * written and whether initialization failures throw or are only logged.
     */
    protected final MultiTenantService multiTenantService;
    protected final SystemConfiguration systemConfiguration;

    /**
     * If this file exists at initialization, the database is skipped as a source and the result
     * overwrites the stored pair. The file is deleted once initialization succeeds.
     */
    protected abstract File getResetKeysFile();

    /**
     * Bootstrap files are read only as a pair: one without the other fails initialization, and
     * both are deleted after success.
     */
    protected abstract File getBootstrapCertFile();

    protected abstract File getBootstrapPrivateKeyFile();

    /**
     * These are the destinations written by saveCertAndKeyFiles when multi-tenancy is off; both
     * get mode 600.
     */
    protected abstract File getCertFile();

    protected abstract File getPrivateKeyFile();

    /**
     * Keys looked up in the SystemConfiguration certificates map; a pair is read only when both
     * keys map to non-null values.
     */
    protected abstract String getBootstrapPrivateKeyString();

    protected abstract String getBootstrapCertString();

    /**
     * Called only when no source yields a pair, with a newly generated RSA key pair.
     */
    protected abstract X509Certificate createDefaultCertificate(KeyPair keyPair) throws CertificateGenerationException;

    /**
     * @param certAndKey Cert and key to verify.
     * @throws CertificateNotYetValidException if {@link X509Certificate#checkValidity()} fail.
     */
    @Override
    protected abstract void verifyCertificateSpec(CertificateFileHandlerBase.CertAndKey certAndKey)
            throws CertificateNotYetValidException, CertificateExpiredException, CertificateParsingException;

    protected RootCertificateFileHandlerBase(
            AccessHome accessHome,
            SharedDataService sharedDataService,
            ApplicationEventPublisher eventPublisher,
            MultiTenantService multiTenantService,
            SystemConfiguration systemConfiguration
    ) {
        super(accessHome, sharedDataService, eventPublisher, multiTenantService);
        this.multiTenantService = multiTenantService;
        this.systemConfiguration = systemConfiguration;
    }

    /**
     * Initialize the tenant's keys while holding the tenant's write lock.
     */
    public void initializeCertificate() {
        // Fast path without the lock; the containsKey check under the write lock repeats the test
        // for threads that raced past this one.
        if (isInitialized()) {
            return;
        }

        String tenantId = multiTenantService.getTenantId();
        // One lock per tenant id, created on first use and shared through certAndKeyRWLockMap.
        ReadWriteLock certAndKeyRWLock = certAndKeyRWLockMap.computeIfAbsent(tenantId, id -> new ReentrantReadWriteLock());
        try {
            // Checked before the lock is taken. A reset makes resolveCertAndKey skip the database
            // and forces an overwrite of the stored pair.
            boolean shouldResetCert = getResetKeysFile().exists();
            String action = shouldResetCert ? "Resetting" : "Initializing";
            log.debug("{} {} certificate.", action, getCertType());
            // obtain write lock, and hold it until certificate initialize completed
            certAndKeyRWLock.writeLock().lock();
            if (certAndKey.containsKey(tenantId)) {
                // already initialized by different thread
                return;
            }
            CertAndKey ck = resolveCertAndKey(shouldResetCert);
            verifyCertAndKey(ck);

            // Override the cert stored in the DB only on reset or when it came from the bootstrap directory.
            boolean upsert = shouldResetCert || CertificateFileHandlerBase.CertAndKey.Source.BOOTSTRAP_DIR.equals(ck.getSource());
            // A pair read from the database is not written back.
            if (!CertAndKey.Source.DATABASE.equals(ck.getSource())) {
                ck = persistCertAndKeyToDB(ck, upsert);
            }
            saveCertAndKeyIfNeeded(ck);

            // delete reset cert file and bootstrap files
            Files.deleteIfExists(getResetKeysFile().toPath());
            Files.deleteIfExists(getBootstrapCertFile().toPath());
            Files.deleteIfExists(getBootstrapPrivateKeyFile().toPath());

            setCertAndKey(ck);
            log.debug("Finished initializing {} certificate. Certificate source: {}", getCertType(), ck.getSource());
        } catch (Exception e) {
            // With multi-tenancy, a failure is logged and the method returns normally, leaving no
            // pair set for that tenant; in single-tenant mode it is fatal.
            if (multiTenantService.isEnabled()) {
                log.error("Failed initializing certificate for tenant: {}.",
                        multiTenantService.getTenantId() != null ? multiTenantService.getTenantId() : "", e);
            } else {
                throw new IllegalStateException("Failed initializing certificate.", e);
            }
        } finally {
            // Also runs on the early return taken when another thread already set the pair.
            certAndKeyRWLock.writeLock().unlock();
        }
    }

    /**
     * Replaces the current pair with caller-supplied PEM text without taking the tenant lock, and
     * always overwrites the database copy. Any parse, verify or save failure is rethrown as
     * IllegalStateException; bad PEM appears as an IllegalArgumentException cause.
     */
    public void importCertificate(String privateKeyPEM, String certPEM) {
        log.info("Importing {} certificate.", getCertType());

        try {
            PrivateKey privateKey;
            try {
                privateKey = PemHelper.readPrivateKey(privateKeyPEM);
            } catch (Exception e) {
                throw new IllegalArgumentException("Failed reading private key from imported content.", e);
            }

            Certificate cert;
            try {
                cert = PemHelper.readCertificate(certPEM);
            } catch (Exception e) {
                throw new IllegalArgumentException("Failed reading certificate from imported content.", e);
            }

            // The PKCS8 flag is taken from the PEM text, so saveCertAndKeyFiles writes the key
            // back in the same format.
            CertAndKey ck = new CertAndKey(privateKey, cert, CertAndKey.Source.IMPORT, isPKCS8PrivateKey(privateKeyPEM));
            verifyCertAndKey(ck);

            // Override DB cert if exists.
            ck = persistCertAndKeyToDB(ck, true);
            saveCertAndKeyIfNeeded(ck);

            setCertAndKey(ck);

            log.info("Finished importing {} certificate.", getCertType());
        } catch (Exception e) {
            throw new IllegalStateException("Failed importing certificate.", e);
        }
    }

    /**
     * This function takes no lock.
     */
    public void forceLoadFromDB() {
        log.info("Loading {} certificate from database.", getCertType());
        try{
            // Throws if the database holds no pair. Unlike initializeCertificate, it neither
            // verifies nor persists the pair.
            CertAndKey ck = readCertAndKeyFromDB().orElseThrow(() -> new IllegalStateException("Missing in database."));
            saveCertAndKeyIfNeeded(ck);
            setCertAndKey(ck);
            log.debug("Finished loading {} certificate from database.", getCertType());
        } catch (Exception e) {
            throw new IllegalStateException("Failed loading certificate from database.", e);
        }
    }

    private void saveCertAndKeyIfNeeded(CertAndKey ck) {
        // With multi-tenancy enabled nothing is written to the file system; the pair is only
        // persisted and set.
        if (multiTenantService.isEnabled()) {
            log.debug("Not saving cert and key to FS as MT is enabled");
            return;
        }
        saveCertAndKeyFiles(ck);
        secureKeysPermissions();
    }

    private void saveCertAndKeyFiles(CertAndKey certAndKey) {
        try {
            // Generated pairs carry false here, so they are saved in the non-PKCS8 format.
            if (certAndKey.isPKCS8PrivateKey()) {
                PemHelper.savePrivateKeyPKCS8(getPrivateKeyFile(), certAndKey.getPrivateKey());
            } else {
                PemHelper.savePrivateKey(getPrivateKeyFile(), certAndKey.getPrivateKey());
            }
            PemHelper.saveCertificate(getCertFile(), certAndKey.getCert());
        } catch (IOException e) {
            throw new IllegalStateException("Failed saving certificate files.", e);
        }
        log.info("[ACCESS BOOTSTRAP] Saved new {} certificate at: {}", getCertType(), getCertFile().getAbsolutePath());
    }

    private void secureKeysPermissions() {
        try {
            SecurityFolderHelper.setPermissionsOnSecurityFile(getPrivateKeyFile().toPath(), SecurityFolderHelper.PERMISSIONS_MODE_600);
            // private key and cert must match permissions
            SecurityFolderHelper.setPermissionsOnSecurityFile(getCertFile().toPath(), SecurityFolderHelper.PERMISSIONS_MODE_600);
            // Runs after both files have their permissions set, so the folder check sees the final
            // modes.
            accessHome.verifyFolderPermissions();
        } catch (Exception e) {
            throw new IllegalStateException("Failed validating keys permissions.", e);
        }
    }

    /**
     * Sources in order: configuration, bootstrap files, database (skipped on reset), then
     * generation. Example: with a reset file present and no configuration or bootstrap pair, a new
     * pair is generated even if the database holds one.
     */
    private CertAndKey resolveCertAndKey(boolean resetFileExists) {
        Optional<CertAndKey> ck = readCertAndKey();
        if (ck.isEmpty() && !resetFileExists) {
            ck = readCertAndKeyFromDB();
        }
        return ck.orElseGet(this::generateCertAndKey);
    }

    private CertAndKey generateCertAndKey() {
        log.debug("[ACCESS BOOTSTRAP] Generating {} private key and certificate.", getCertType());

        try {
            // Secures the key folder before any key material is created.
            SecurityFolderHelper.setPermissionsOnSecurityFolder(getPrivateKeyFile().getParentFile());
            KeyPair keyPair = JFrogCryptoHelper.generateKeyPair(RSA_PRIVATE_KEY_SIZE);
            X509Certificate cert = createDefaultCertificate(keyPair);
            return new CertAndKey(keyPair.getPrivate(), cert, CertAndKey.Source.GENERATED, false);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to generate certificate keys.", e);
        }
    }

    private Optional<CertAndKey> readCertAndKey() {
        // A pair in system configuration wins over bootstrap files, which are then not read at
        // all.
        Optional<CertAndKey> certAndKeyFromEtcd = readCertAndKeyFromSystemConfiguration();
        if (certAndKeyFromEtcd.isPresent()) {
            return certAndKeyFromEtcd;
        }
        return readCertAndKeyFromBootstrap();
    }

    private Optional<CertAndKey> readCertAndKeyFromSystemConfiguration() {
        log.debug("Trying to read cert and key from tenant registry");
        Map<String, String> tenantCertificates = systemConfiguration.getCertificates();
        // Missing keys give null and so an empty Optional, but a present value that fails to parse
        // throws instead.
        CertAndKey ck = readCertAndKey(tenantCertificates);
        return Optional.ofNullable(ck);
    }

    private CertAndKey readCertAndKey(Map<String, String> tenantCert) {
        String privateKeyPEM = tenantCert.get(getBootstrapPrivateKeyString());
        String certString = tenantCert.get(getBootstrapCertString());

        if (privateKeyPEM != null && certString != null) {
            return readCertAndKey(privateKeyPEM, certString);
        }
        return null;
    }

    @Nonnull
    protected CertAndKey readCertAndKey(String privateKeyPEM, String certString) {
        PrivateKey privateKey;
        try {
            privateKey = PemHelper.readPrivateKey(privateKeyPEM);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed reading private key from etcd.", e);
        }

        Certificate cert;
        try {
            cert = PemHelper.readCertificate(certString);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed reading cert from etcd.", e);
        }
        return new CertAndKey(privateKey, cert, CertAndKey.Source.ETCD, isPKCS8PrivateKey(privateKeyPEM));
    }

    private Optional<CertAndKey> readCertAndKeyFromBootstrap() {
        CertAndKey ck = null;
        File bootstrapPrivateKeyFile = getBootstrapPrivateKeyFile();
        File bootstrapCertFile = getBootstrapCertFile();

        boolean bootstrapPrivateKeyFileExists = bootstrapPrivateKeyFile.exists();
        boolean bootstrapCertFileExists = bootstrapCertFile.exists();

        // XOR is true exactly when one of the two files exists without the other.
        boolean partialData = bootstrapPrivateKeyFileExists ^ bootstrapCertFileExists;
        if (partialData) {
            throw new IllegalStateException(
                    "Failed to resolve certificate from bootstrap directory. " +
                            "Both private key and certificate are required but only one of them was provided.");
        }

        boolean shouldUseBootstrapFiles = bootstrapPrivateKeyFileExists && bootstrapCertFileExists;
        if (shouldUseBootstrapFiles) {
            ck = readCertAndKeyFiles(bootstrapPrivateKeyFile, bootstrapCertFile);
        }
        return Optional.ofNullable(ck);
    }
}
