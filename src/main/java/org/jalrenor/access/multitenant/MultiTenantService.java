package org.jalrenor.access.multitenant;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Which tenant the current thread works for, and what the tenant registry holds about the tenants. With
 * multi-tenancy off ({@code access.multiTenant.enabled}) there is one tenant, {@link #SINGLE_TENANT_ID}, and no
 * registry values.
 */
public interface MultiTenantService {
    String SINGLE_TENANT_ID = "single_tenant";

    boolean isEnabled();

    /**
     * @return the current tenant's id; {@link #SINGLE_TENANT_ID} with multi-tenancy off, null with no current tenant
     */
    String getTenantId();

    /**
     * @return the current tenant's id; empty with no current tenant (always, with multi-tenancy off)
     */
    Optional<String> getId();

    Optional<String> getMetaTenantId();

    String getCellId();

    boolean isTenantRegistryReady();

    /**
     * Makes the tenant the current one of this thread.
     */
    void loadTenantContext(String tenantId);

    void setTenantContext(TenantContext tenantContext);

    void clearTenantContext();

    Optional<TenantContext> getOptionalTenantContext();

    TenantContext getTenantContext() throws TenantRegistryException;

    /**
     * True when multi-tenancy is on and the thread has no current tenant.
     */
    boolean isTenantContextUnavailableWhenMTEnabled();

    /**
     * @return the current tenant's registry value of the key; empty with multi-tenancy off or no current tenant
     */
    Optional<String> getValueByKey(String key);

    /**
     * Like {@link #getValueByKey}, but with multi-tenancy on a missing current tenant is an error.
     */
    Optional<String> getValueByKeyUnsafe(String key) throws TenantRegistryException;

    /**
     * @param removePrefix true to key the result by the part after "{@code prefix.}"
     * @return the current tenant's registry values under the prefix
     */
    Map<String, String> getAdditionalPropertiesFromTenantContext(String prefix, boolean removePrefix);

    Map<String, String> getDbConnectionDetailsFromTenantContext();

    Optional<String> getMasterKeyFromTenantContext();

    Optional<String> getJoinKeyFromTenantContext();

    Map<String, String> getTenantCertificates();

    Set<String> getAllTenantIds();

    /**
     * The tenants the registry holds with every mandatory value.
     */
    Set<String> getAllValidTenantIds();

    Map<String, TenantContext> getAllTenantContexts();

    /**
     * Runs the action in each tenant (once, with multi-tenancy off); a tenant's failure is logged with the message
     * and the next tenant is run.
     */
    void doForEachTenant(Runnable action, String errorMessage);

    void listenToTenantRemoved(String listenerName, Consumer<String> onRemoved);

    /**
     * @param keyPrefixes the registry keys of interest
     */
    void listenToTenantPropertyChanged(String listenerName, Consumer<String> onChanged, Set<String> keyPrefixes);
}
