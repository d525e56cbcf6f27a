/*
 * Bootstraps the master encryption key for a single-tenant server by filling in the hooks of
 * MasterKeyBootstrapper. The superclass receives the system configuration from the internal access
 * home, and handleMasterKey drives the flow through the overridden methods: the configured key
 * value, a wait timeout, a generator for a new AES key file, and a setter. The setter hands the
 * resulting wrapper to EncryptionWrapperService. In multi-tenant mode nothing runs at startup, and
 * wrappers are built per tenant on demand instead.
 */
package org.jalrenor.access.server.startup;

import java.util.Optional;

import jakarta.annotation.PostConstruct;

import org.jalrenor.access.key.master.MasterKeyBootstrapper;
import org.jalrenor.access.key.master.MasterKeyStorage;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.AccessSystemConfigurationImpl;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.security.crypto.EncryptionWrapper;
import org.jalrenor.security.crypto.EncryptionWrapperFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("accessStartupService")
public class AccessStartupService extends MasterKeyBootstrapper {
    /**
     * System property that overrides the master key wait timeout, read in milliseconds.
     */
    static final String WAIT_FOR_KEY_TIMEOUT_PROP = "jfrog.access.wait.for.master.key.timeout.ms";

    private final EncryptionWrapperService encryptionWrapperService;
    private final AccessNodeIdProvider accessNodeIdProvider;
    private final AccessSystemConfigurationImpl accessSystemConfiguration;
    private final MultiTenantService multiTenantService;

    @Autowired
    public AccessStartupService(EncryptionWrapperService encryptionWrapperService,
                                MasterKeyStorage masterKeyService,
                                AccessNodeIdProvider accessNodeIdProvider,
                                AccessSystemConfigurationImpl accessSystemConfiguration,
                                MultiTenantService multiTenantService,
                                InternalAccessHome internalAccessHome) {
        super(internalAccessHome.getSysConf());
        this.encryptionWrapperService = encryptionWrapperService;
        this.multiTenantService = multiTenantService;
        this.masterKeyService = masterKeyService;
        this.accessNodeIdProvider = accessNodeIdProvider;
        this.accessSystemConfiguration = accessSystemConfiguration;
    }

    @PostConstruct
    public void init() {
        // Skipped when multi-tenancy is enabled, because each tenant's master key then comes from
        // its tenant context.
        if (!multiTenantService.isEnabled()) {
            handleMasterKey();
        }
    }

    @Override
    protected Optional<String> getMasterKeyValue() {
        return accessSystemConfiguration.getMasterKey();
    }

    @Override
    protected long getWaitForKeyTimeoutValue() {
        // Uses the system property when it is set and otherwise falls back to 60000 ms, which is
        // one minute.
        return ConfigArgUtils.getSystemPropertyOrValue(WAIT_FOR_KEY_TIMEOUT_PROP, 60000L);
    }

    @Override
    protected void setMasterKeyEncryptionWrapper(EncryptionWrapper encryptionWrapper) {
        // Stored under the current tenant id, which is where
        // EncryptionWrapperService.getMasterEncryptionWrapper later looks it up.
        encryptionWrapperService.setMasterEncryptionWrapper(encryptionWrapper);
    }

    @Override
    protected EncryptionWrapper generateNewMasterKey() {
        return EncryptionWrapperFactory.createAesKeyFile();
    }

    @Override
    protected String getServiceName() {
        // The node id from AccessNodeIdProvider serves as the service name reported to the
        // superclass.
        return accessNodeIdProvider.getId();
    }
}
