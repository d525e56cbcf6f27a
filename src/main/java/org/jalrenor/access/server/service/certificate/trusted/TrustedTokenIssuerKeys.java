/*
 * Serves, per tenant, the trusted certificates and public keys parsed from trusted certificate
 * storage, and the hybrid issuer certificate from hybrid storage. State lives in concurrent maps
 * keyed by the current tenant ID. updatePublicKeys rebuilds the parsed lists lazily whenever that
 * tenant's reload flag is not false, and refreshCacheForHybridCertificate refills a cache under a
 * second flag. setReloadTrustedKeysOnNextRun and handleInvalidateCache raise those flags, and
 * deleteTrustedByFileName edits storage under the same per-tenant lock as the reload.
 * readCertificateUnsafe is the shared parser and returns null instead of throwing.
 */
package org.jalrenor.access.server.service.certificate.trusted;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;

import jakarta.annotation.Nonnull;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.model.CertificateContainer;
import org.jalrenor.access.server.service.db.HybridCertificateStorageService;
import org.jalrenor.access.server.service.db.TrustedCertificateStorageService;
import org.jalrenor.app.server.service.communication.sync.SyncChange;
import org.jalrenor.app.server.service.communication.sync.SyncChangeType;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.Strings;
import org.jalrenor.security.file.PemHelper;
import org.springframework.context.ApplicationEventPublisher;

@Slf4j
public class TrustedTokenIssuerKeys {
    @Nonnull
    private final ApplicationEventPublisher eventPublisher;
    @Nonnull
    private final TrustedCertificateStorageService trustedCertificateStorageService;
    @Nonnull
    private final HybridCertificateStorageService hybridCertificateStorageService;
    @Nonnull
    private final Supplier<Certificate> certificateSupplier;
    /**
     * Keyed by the hybrid constant and the tenant ID; entries have no size limit or expiry and
     * leave only through handleInvalidateCache.
     */
    private final Cache<CachedKey, Certificate> hybridKeyCache = CacheBuilder.newBuilder().build();
    @Nonnull
    private final MultiTenantService multiTenantService;
    /**
     * Parsed certificates per tenant, index-aligned with the containers in certificates; both are
     * replaced together under the tenant lock.
     */
    @Nonnull
    private final ConcurrentMap<String, List<Certificate>> trustedCertificates;
    @Nonnull
    private final ConcurrentMap<String, List<CertificateContainer>> certificates;
    /**
     * One monitor per tenant, created on first use. Deletes and reloads for the same tenant
     * serialize on it, while different tenants proceed in parallel.
     */
    private final ConcurrentMap<String, Object> updatePublicKeysLocksMap;
    /**
     * A missing entry counts as true, so the first read for each tenant loads from storage.
     */
    @Nonnull
    private final ConcurrentMap<String, Boolean> reloadTrustedKeysMap;
    /**
     * Follows the same convention as the reload map: an absent entry means refresh.
     */
    @Nonnull
    private final ConcurrentMap<String, Boolean> shouldRefreshHybridCertMap;
    private final ConcurrentMap<String, Object> refreshCacheForHybridLock;
    private static final String HYBRID_CACHE_KEY = "HYBRID";

    public TrustedTokenIssuerKeys(
            @Nonnull ApplicationEventPublisher eventPublisher,
            @Nonnull TrustedCertificateStorageService trustedCertificateStorageService,
            @Nonnull HybridCertificateStorageService hybridCertificateStorageService,
            @Nonnull Supplier<Certificate> certificateSupplier,
            @Nonnull MultiTenantService multiTenantService) {
        this.trustedCertificates = new ConcurrentHashMap<>();
        this.certificates = new ConcurrentHashMap<>();
        this.eventPublisher = eventPublisher;
        this.trustedCertificateStorageService = trustedCertificateStorageService;
        this.hybridCertificateStorageService = hybridCertificateStorageService;
        this.certificateSupplier = certificateSupplier;
        this.multiTenantService = multiTenantService;
        reloadTrustedKeysMap = new ConcurrentHashMap<>();
        updatePublicKeysLocksMap = new ConcurrentHashMap<>();
        shouldRefreshHybridCertMap = new ConcurrentHashMap<>();
        refreshCacheForHybridLock = new ConcurrentHashMap<>();
    }

    /**
     * @param fileName crt file name
     * @return true if certificates was removed.
     */
    public boolean deleteTrustedByFileName(@Nonnull String fileName) {
        // The stored list is read and replaced under the lock that updatePublicKeys uses, so a
        // reload cannot interleave with the replacement; the event is published after the lock is
        // released.
        synchronized (updatePublicKeysLocksMap.computeIfAbsent(multiTenantService.getTenantId(), id -> new Object())) {
            // Matching is by exact name, and every entry with that name is removed from a copy of
            // the stored list, so entries that do not parse stay stored.
            List<CertificateContainer> remaining = new ArrayList<>(trustedCertificateStorageService.getCertificates());
            if (!remaining.removeIf(certificate -> certificate.getCertificateName().equals(fileName))) {
                // No match means no storage write, no reload flag and no sync event.
                return false;
            }
            trustedCertificateStorageService.replaceCertificates(remaining);
            setReloadTrustedKeysOnNextRun();
        }
        log.debug("Updated configuration in db, deleting certificate with file name: {}", fileName);
        // Publish event of update keys to invoke logic according to the changes
        eventPublisher.publishEvent(new SyncChange(SyncChangeType.configurationChange, ClockUtils.epochMillis(), null));
        return true;
    }

    /**
     * Get a copy of private member certificates
     *
     * @return the certificate keys in string
     */
    @Nonnull
    public List<String> getTrustedFileNames() {
        // Names come from parsed entries only, so a stored certificate that fails to parse is not
        // listed.
        updatePublicKeys();
        return certificates.get(multiTenantService.getTenantId()).stream().map(CertificateContainer::getCertificateName).toList();
    }

    /**
     * Get a copy of private member trustedCertificates
     *
     * @return the public keys
     */
    @Nonnull
    public List<PublicKey> getTrustedPublicKeys() {
        updatePublicKeys();
        // The supplier's key comes first, followed by the tenant's parsed keys in stored order.
        return ImmutableList.<PublicKey>builder()
                .add(certificateSupplier.get().getPublicKey()) // add access key
                .addAll(trustedCertificates.get(multiTenantService.getTenantId()).stream()
                        .map(Certificate::getPublicKey)
                        .toList())
                .build();
    }

    /**
     * @return the certificates
     */
    @Nonnull
    public List<Certificate> getTrustedCertificates() {
        updatePublicKeys();
        return ImmutableList.<Certificate>builder()
                .add(certificateSupplier.get()) // add access key
                .addAll(trustedCertificates.get(multiTenantService.getTenantId())).build();
    }

    @Nonnull
    public Optional<Certificate> getHybridIssuerCertificate() {
        // The cache is read after the refresh, so a missing or unparsable stored certificate gives
        // empty until handleInvalidateCache raises the flag again.
        refreshCacheForHybridCertificate();

        CachedKey key = new CachedKey(HYBRID_CACHE_KEY, multiTenantService.getTenantId());
        Certificate hybridCertificate = hybridKeyCache.getIfPresent(key);
        if (hybridCertificate != null) {
            return Optional.of(hybridCertificate);
        }

        return Optional.empty();
    }
    protected void refreshCacheForHybridCertificate() {
        // Unlocked fast path; the check repeats under the lock because another thread may have
        // finished the refresh meanwhile.
        if (Boolean.FALSE.equals(shouldRefreshHybridCertMap.get(multiTenantService.getTenantId()))) {
            log.debug("Skipping refresh cache for hybrid cert");
            return;
        }

        synchronized (refreshCacheForHybridLock.computeIfAbsent(multiTenantService.getTenantId(), id -> new Object())) {
            if (Boolean.FALSE.equals(shouldRefreshHybridCertMap.get(multiTenantService.getTenantId()))) {
                log.debug("Skipping refresh cache for hybrid cert");
                return;
            }

            CachedKey key = new CachedKey(HYBRID_CACHE_KEY, multiTenantService.getTenantId());
            Optional<CertificateContainer> cc = hybridCertificateStorageService.getCertificate();
            log.debug("Refreshing cache for hybrid cert, setting should refresh to false");
            // The flag is cleared before parsing, so a failed read or parse is not retried on
            // every call.
            shouldRefreshHybridCertMap.put(multiTenantService.getTenantId(), false);
            if (cc.isPresent()) {
                Certificate cert = readCertificateUnsafe(cc.get());
                if (cert != null) {
                    hybridKeyCache.put(key, cert);
                }
            }
        }
    }
    public void handleInvalidateCache() {
        // Acts on all tenants. Flags are set only for tenants already in the map; absent tenants
        // refresh anyway, since an absent entry means refresh.
        hybridKeyCache.invalidateAll(); // Invalidate all entries in the cache
        shouldRefreshHybridCertMap.replaceAll((k, v) -> true); // Set the flag to true
    }
    private void updatePublicKeys() {
        synchronized (updatePublicKeysLocksMap.computeIfAbsent(multiTenantService.getTenantId(), id -> new Object())) {
            // Any value other than FALSE, including no entry, triggers a reload.
            if (Boolean.FALSE.equals(reloadTrustedKeysMap.get(multiTenantService.getTenantId()))) {
                return;
            }
            log.debug("Reloading certificates/trusted keys");
            // Cleared before storage is read, so a setReloadTrustedKeysOnNextRun from another
            // thread during the reload is kept and causes one more reload.
            reloadTrustedKeysMap.put(multiTenantService.getTenantId(), false);
            List<CertificateContainer> certificatesList = new ArrayList<>();
            List<Certificate> trustedCertificatesList = new ArrayList<>();
            // Unparsable entries are skipped in both lists, keeping them aligned; they remain in
            // storage.
            for (CertificateContainer cc : trustedCertificateStorageService.getCertificates()) {
                Certificate cert = readCertificateUnsafe(cc);
                if (cert == null) {
                    continue;
                }
                certificatesList.add(cc);
                trustedCertificatesList.add(cert);
            }
            certificates.put(multiTenantService.getTenantId(), certificatesList);
            trustedCertificates.put(multiTenantService.getTenantId(), trustedCertificatesList);
            log.debug("current trusted certificates: {} ", Strings.lazyToString(() -> certificatesList.stream()
                    .map(CertificateContainer::getCertificateName)
                    .toList()));
        }
    }

    /**
     * Any exception from PemHelper becomes a null result; only its message is logged at error, and
     * the stack trace at trace.
     */
    public static Certificate readCertificateUnsafe(CertificateContainer cc) {
        Certificate certificate;
        try {
            certificate = PemHelper.readCertificate(cc.getCertificate());
        } catch (Exception e) {
            log.error("Could not convert text from configCertificate ({}) to a certificate. Message: {}", cc.getCertificateName(), e.getMessage());
            log.trace("", e);
            return null;
        }
        return certificate;
    }

    public void setReloadTrustedKeysOnNextRun() {
        // Takes effect on the next read for the current tenant only.
        reloadTrustedKeysMap.put(multiTenantService.getTenantId(), true);
    }
}
