/*
 * Keeps one certificate and private key per tenant in memory and moves them between PEM files, a
 * shared configuration store and PEM strings. Every accessor first resolves the current tenant id,
 * then takes that tenant's lock from the lock map: reads use the read lock, and setCertAndKey uses
 * the write lock. Getters return null and log an error when the tenant has no pair yet. Subclasses
 * supply the configuration property name, the sync change type and the certificate check, which
 * verifyCertAndKey runs. Pairs read from storage are split around the "$access$" marker, and each
 * pair keeps its key's PKCS#8 flag so the key is written back in the same PEM format.
 */
package org.jalrenor.access.server.service.certificate.handler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.util.io.pem.PemGenerationException;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.AccessSharedDataImpl;
import org.jalrenor.access.server.config.SharedDataService;
import org.jalrenor.access.server.config.mutable.AccessSharedData;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.service.certificate.AccessCertificateUtil;
import org.jalrenor.app.server.service.communication.sync.SyncChange;
import org.jalrenor.app.server.service.communication.sync.SyncChangeType;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.security.file.PemHelper;
import org.springframework.context.ApplicationEventPublisher;

/**
 * Base class for Access certificate handlers.
 */
@Slf4j
public abstract class CertificateFileHandlerBase {

    protected static final int X509_CERT_MIN_VALIDITY_DURATION_DAYS = 7;
    protected static final int RSA_PRIVATE_KEY_SIZE = 2048;

    protected final MultiTenantService multiTenantService;
    protected final AccessHome accessHome;
    private final SharedDataService sharedDataService;
    protected final ApplicationEventPublisher eventPublisher;

    /**
     * One lock per tenant id, created on demand by computeIfAbsent, so concurrent first callers
     * for a tenant get the same lock instance.
     */
    protected final Map<String, ReadWriteLock> certAndKeyRWLockMap = new ConcurrentHashMap<>();
    /**
     * Keyed by tenant id; in this class it is read and written only while holding that tenant's
     * lock from certAndKeyRWLockMap.
     */
    protected final Map<String, CertAndKey> certAndKey = Collections.synchronizedMap(new HashMap<>());

    @Value
    protected static class CertAndKey {
        PrivateKey privateKey;
        Certificate cert;
        Source source;
        boolean isPKCS8PrivateKey;

        /**
         * In this base class only BOOTSTRAP_DIR (file read) and DATABASE (shared storage read) are
         * assigned.
         */
        protected enum Source {
            BOOTSTRAP_DIR,
            DATABASE,
            GENERATED,
            ETCD,
            IMPORT
        }
    }

    public abstract String getCertType();

    protected abstract String getSharedConfigProp();

    /**
     * Called only through verifyCertAndKey, which turns anything thrown here into an
     * IllegalStateException.
     */
    protected abstract void verifyCertificateSpec(CertAndKey certAndKey) throws CertificateNotYetValidException, CertificateExpiredException, CertificateParsingException;

    protected abstract SyncChangeType getSyncChangeType();

    protected CertificateFileHandlerBase(
            AccessHome accessHome,
            SharedDataService sharedDataService,
            ApplicationEventPublisher eventPublisher,
            MultiTenantService multiTenantService) {
        this.accessHome = accessHome;
        this.sharedDataService = sharedDataService;
        this.eventPublisher = eventPublisher;
        this.multiTenantService = multiTenantService;
    }

    public Certificate getCertificate() {
        String tenantId = multiTenantService.getTenantId();
        ReadWriteLock certAndKeyRWLock = certAndKeyRWLockMap.computeIfAbsent(tenantId, id ->  new ReentrantReadWriteLock());
        certAndKeyRWLock.readLock().lock();
        try {
            CertAndKey tenantCertAndKey = certAndKey.get(tenantId);
            if (tenantCertAndKey == null) {
                log.error("Missing certificate for tenant: {}", tenantId);
                return null;
            }
            return tenantCertAndKey.getCert();
        } finally {
            certAndKeyRWLock.readLock().unlock();
        }
    }

    public PrivateKey getPrivateKey() {
        String tenantId = multiTenantService.getTenantId();
        ReadWriteLock certAndKeyRWLock = certAndKeyRWLockMap.computeIfAbsent(tenantId, id ->  new ReentrantReadWriteLock());
        certAndKeyRWLock.readLock().lock();
        try {
            CertAndKey tenantCertAndKey = certAndKey.get(tenantId);
            if (tenantCertAndKey == null) {
                log.error("Missing private key for tenant: {}", tenantId);
                return null;
            }
            return tenantCertAndKey.getPrivateKey();
        } finally {
            certAndKeyRWLock.readLock().unlock();
        }
    }

    public String getCertPEMString() {
        return PemHelper.certificateAsPemString(getCertificate());
    }

    /**
     * Reads only the format flag under the lock, then releases it and fetches the key through
     * getPrivateKey, which locks again. When the flag is set it tries PKCS#8 first; a
     * PemGenerationException is logged and falls through to the PKCS#1 return below. Returns null
     * when the tenant has no pair.
     */
    public String getPrivateKeyPEMString() {
        String tenantId = multiTenantService.getTenantId();
        ReadWriteLock certAndKeyRWLock = certAndKeyRWLockMap.computeIfAbsent(tenantId, id ->  new ReentrantReadWriteLock());
        certAndKeyRWLock.readLock().lock();
        boolean isPKCS8;
        try {
            CertAndKey tenantCertAndKey = certAndKey.get(tenantId);
            if (tenantCertAndKey == null) {
                log.error("Missing private key for tenant: {}", tenantId);
                return null;
            }
            isPKCS8 = tenantCertAndKey.isPKCS8PrivateKey();
        } finally {
            certAndKeyRWLock.readLock().unlock();
        }
        if (isPKCS8) {
            try {
                return PemHelper.privateKeyAsPemStringPKCS8(getPrivateKey());
            } catch (PemGenerationException e) {
                log.warn("Failed generating PKCS#8 format private key PEM, falling back to PKCS#1.", e);
            }
        }
        // PKCS#1 output, also used when PKCS#8 encoding failed.
        return PemHelper.privateKeyAsPemString(getPrivateKey());
    }

    /**
     * Returns the source recorded when the pair was built, or null if the current tenant has none.
     */
    public CertAndKey.Source getCertAndKeySource() {
        String tenantId = multiTenantService.getTenantId();
        ReadWriteLock certAndKeyRWLock = certAndKeyRWLockMap.computeIfAbsent(tenantId, id ->  new ReentrantReadWriteLock());
        certAndKeyRWLock.readLock().lock();
        try {
            CertAndKey tenantCertAndKey = certAndKey.get(tenantId);
            if (tenantCertAndKey == null) {
                log.error("Missing private key and cert for tenant: {}, can't get source", tenantId);
                return null;
            }
            return tenantCertAndKey.getSource();
        } finally {
            certAndKeyRWLock.readLock().unlock();
        }
    }

    /**
     * Any exception from the subclass check, checked or unchecked, is rethrown as
     * IllegalStateException, so callers handle only one unchecked type.
     */
    protected void verifyCertAndKey(CertAndKey certAndKey) {
        log.debug("Verifying {} certificate. Certificate source: {}", getCertType(), certAndKey.getSource());
        try {
            verifyCertificateSpec(certAndKey);
        } catch (Exception e) {
            throw new IllegalStateException("Failed verifying certificate.", e);
        }
        log.debug("Successfully verified {} certificate. Certificate source: {}", getCertType(), certAndKey.getSource());
    }

    /**
     * @return the persisted data (original or current).
     */
    protected CertAndKey persistCertAndKeyToDB(CertAndKey certAndKey, boolean upsert) throws PemGenerationException {
        // Writes the key in the PEM format chosen by the pair's flag, joins it with the
        // certificate PEM, and saves the result under the subclass property. The second argument
        // to saveConfiguration is the inverse of upsert: true for an insert and false for an
        // upsert.
        String opType = upsert ? "upsert" : "insert";
        log.debug("Attempting to {} {} certificate to shared storage", opType, getCertType());
        try {
            String privateKeyPEM;
            if (certAndKey.isPKCS8PrivateKey()) {
                privateKeyPEM = PemHelper.privateKeyAsPemStringPKCS8(certAndKey.getPrivateKey());
            } else {
                privateKeyPEM = PemHelper.privateKeyAsPemString(certAndKey.getPrivateKey());
            }
            String keyAndCert = AccessCertificateUtil.concatKeyAndCert(privateKeyPEM, PemHelper.certificateAsPemString(certAndKey.getCert()));
            sharedDataService.saveConfiguration(new AccessSharedDataImpl(getSharedConfigProp(), keyAndCert.getBytes()), !upsert);
            if (upsert) {
                // Only upserts publish a SyncChange, carrying the subclass change type and the
                // current epoch millis.
                eventPublisher.publishEvent(new SyncChange(getSyncChangeType(), ClockUtils.epochMillis(), null));
            }
            return certAndKey;
        } catch (AlreadyExistsException e) {
            // Read persisted cert
            return readCertAndKeyFromDB()
                    .orElseThrow(() -> new IllegalStateException("Conflict when inserting certificate data to DB, but no value is persisted", e));
        }
    }

    /**
     * @return existing persisted data from DB.
     */
    protected Optional<CertAndKey> readCertAndKeyFromDB() {

        // Returns empty when no record exists, when its data is null or zero-length, or when
        // either side of the marker is empty. Any decode or parse failure becomes an
        // IllegalStateException.
        log.debug("Attempting to read existing {} certificate from shared storage", getCertType());

        CertAndKey.Source source = CertAndKey.Source.DATABASE;
        try {
            AccessSharedData keysData = sharedDataService.getConfigurationData(getSharedConfigProp());
            if (keysData == null || keysData.getData() == null || keysData.getData().length == 0) {
                return Optional.empty();
            }
            // Base64-decodes the stored bytes and builds the string with the platform default
            // charset.
            String decodedKeyAndCert = new String(Base64.getDecoder().decode(keysData.getData()));
            // If the marker is absent, substringBefore returns the whole string and substringAfter
            // returns "", so the certificate part is empty and the method returns empty. The same
            // happens for "KEY$access$", whose certificate part is "".
            String privateKeyPEM = StringUtils.substringBefore(decodedKeyAndCert, "$access$");
            String certPEM = StringUtils.substringAfter(decodedKeyAndCert, "$access$");
            boolean keysExistsInDb = StringUtils.isNotEmpty(privateKeyPEM) && StringUtils.isNotEmpty(certPEM);
            if (!keysExistsInDb) {
                return Optional.empty();
            }
            PrivateKey privateKey = PemHelper.readPrivateKey(privateKeyPEM);
            Certificate cert = PemHelper.readCertificate(certPEM);
            return Optional.of(new CertAndKey(privateKey, cert, source, isPKCS8PrivateKey(privateKeyPEM)));
        } catch (Exception e) {
            throw new IllegalStateException("Failed reading certificate from database.", e);
        }
    }

    /**
     * The private key is read before the certificate, so a bad key file is reported even when the
     * certificate file is also bad. Each failure is wrapped in IllegalArgumentException naming the
     * file, and the key file is decoded with the platform default charset.
     */
    protected CertAndKey readCertAndKeyFiles(File privateKeyFile, File certFile) {
        CertAndKey.Source source = CertAndKey.Source.BOOTSTRAP_DIR;
        String privateKeyPEM;
        PrivateKey privateKey;
        try {
            privateKeyPEM = FileUtils.readFileToString(privateKeyFile, Charset.defaultCharset());
            privateKey = PemHelper.readPrivateKey(privateKeyPEM);
        } catch (Exception e) {
            throw new IllegalArgumentException(String.format("Failed reading private key from file: %s", privateKeyFile), e);
        }
        Certificate cert;
        try {
            cert = PemHelper.readCertificate(certFile);
        } catch (Exception e) {
            throw new IllegalArgumentException(String.format("Failed reading certificate from file: %s", certFile), e);
        }
        return new CertAndKey(privateKey, cert, source, isPKCS8PrivateKey(privateKeyPEM));
    }

    /**
     * If detection throws IOException, the method logs a warning and returns false, so the key is
     * later written as PKCS#1 whatever its original format was.
     */
    protected boolean isPKCS8PrivateKey(String privateKeyPEM) {
        boolean isPKCS8 = false;
        try {
            isPKCS8 = PemHelper.isPKCS8PrivateKey(privateKeyPEM);
        } catch (IOException e) {
            log.warn("[ACCESS BOOTSTRAP] Failed testing {} private key format, output format may differ from original.", getCertType(), e);
        }
        log.debug("[ACCESS BOOTSTRAP] Detected {} private key format: {}", getCertType(), (isPKCS8) ? "PKCS#8" : "PKCS#1");
        return isPKCS8;
    }

    /**
     * Replaces any existing pair for the current tenant. The write lock waits for that tenant's
     * readers to finish, so a reader sees either the old pair or the new one.
     */
    protected void setCertAndKey(CertAndKey certAndKey) {
        String tenantId = multiTenantService.getTenantId();
        ReadWriteLock certAndKeyRWLock = certAndKeyRWLockMap.computeIfAbsent(tenantId, id ->  new ReentrantReadWriteLock());
        certAndKeyRWLock.writeLock().lock();
        try {
            this.certAndKey.put(tenantId, certAndKey);
        } finally {
            certAndKeyRWLock.writeLock().unlock();
        }
    }

    /**
     * True once setCertAndKey has run for the current tenant, even if it stored null, in which
     * case the getters still return null.
     */
    protected boolean isInitialized() {
        String tenantId = multiTenantService.getTenantId();
        ReadWriteLock certAndKeyRWLock = certAndKeyRWLockMap.computeIfAbsent(tenantId, id ->  new ReentrantReadWriteLock());
        certAndKeyRWLock.readLock().lock();
        try {
            return this.certAndKey.containsKey(tenantId);
        } finally {
            certAndKeyRWLock.readLock().unlock();
        }
    }
}
