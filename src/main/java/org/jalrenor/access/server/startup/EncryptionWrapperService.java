/*
 * Keeps one master EncryptionWrapper per tenant id in a concurrent map. In single-tenant mode the
 * map is filled only through setMasterEncryptionWrapper, which AccessStartupService calls during
 * startup. In multi-tenant mode a missing entry is built lazily from the tenant context's master
 * key and cached. JoinKeyAccess relies on this wrapper to encrypt and decrypt the stored join key.
 */
package org.jalrenor.access.server.startup;

import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.security.crypto.EncryptionWrapper;
import org.jalrenor.security.crypto.EncryptionWrapperFactory;
import org.springframework.stereotype.Service;

/**
 * Holds the master encryption wrapper of each tenant
 */
@Service
public class EncryptionWrapperService {

    private final MultiTenantService multiTenantService;
    private final ConcurrentHashMap<String, EncryptionWrapper> masterEncryptionWrapper;

    public EncryptionWrapperService(MultiTenantService multiTenantService) {
        this.multiTenantService = multiTenantService;
        this.masterEncryptionWrapper = new ConcurrentHashMap<>();
    }

    public EncryptionWrapper getMasterEncryptionWrapper() {
        String tenantId = multiTenantService.getTenantId();
        EncryptionWrapper encryptionWrapper = masterEncryptionWrapper.get(tenantId);
        // A miss in single-tenant mode returns null, because no lazy build happens there. A miss
        // in multi-tenant mode decodes the tenant's master key string into an AES wrapper and
        // caches it for later calls.
        if (encryptionWrapper == null && multiTenantService.isEnabled()) {
            String masterKey = getMasterKeyFromTenantContext();
            EncryptionWrapper tenantEncryptionWrapper = EncryptionWrapperFactory.aesKeyWrapperFromString(masterKey);
            masterEncryptionWrapper.put(tenantId, tenantEncryptionWrapper);
            return tenantEncryptionWrapper;
        }
        return encryptionWrapper;
    }

    public void setMasterEncryptionWrapper(EncryptionWrapper masterEncryptionWrapper) {
        // Keyed by the tenant id current at call time, so the wrapper is visible only to lookups
        // made under the same tenant id.
        this.masterEncryptionWrapper.put(multiTenantService.getTenantId(), masterEncryptionWrapper);
    }

    @SneakyThrows
    private String getMasterKeyFromTenantContext() {
        return multiTenantService.getTenantContext().getMasterKey();
    }
}
