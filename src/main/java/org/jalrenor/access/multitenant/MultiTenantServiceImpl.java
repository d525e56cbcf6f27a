/*
 * Resolves which tenant the current thread serves and reads that tenant's registry values,
 * branching on an enabled flag read once at construction. The thread's tenant is held by
 * TenantContextService, per-tenant contexts are fetched by id from TenantRegistryService, and
 * SysConfig supplies the meta tenant and cell ids. doForEachTenant ties these together: for each
 * tenant with every database key, it loads that tenant into the thread, runs the action, and
 * clears the context. Getters that read the current tenant return something only after
 * loadTenantContext or setTenantContext has run on the same thread.
 */
package org.jalrenor.access.multitenant;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.sysconf.SysConfig;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.home.AccessHome;
import org.springframework.stereotype.Service;

/**
 * The tenant of the current thread comes from the {@link TenantContextService}; the tenants and their values from the
 * {@link TenantRegistryService}. With multi-tenancy off there is the one tenant {@link #SINGLE_TENANT_ID}.
 */
@Slf4j
@Service
public class MultiTenantServiceImpl implements MultiTenantService {
    /**
     * Fallback only: getMasterKeyFromTenantContext reads this property when the context's own
     * getMasterKey gives null.
     */
    static final String MASTER_KEY = "shared.security.masterKey";
    static final String JOIN_KEY = "shared.security.joinKey";
    /**
     * getTenantCertificates matches keys starting with "access.keys." and keeps the full keys.
     */
    static final String CERTIFICATES_PREFIX = "access.keys";
    /**
     * This immutable set serves both as the filter for getDbConnectionDetailsFromTenantContext and
     * as the validity test in getAllTenantContexts, where a tenant counts only if all three keys
     * are present.
     */
    private static final Set<String> ACCESS_DATABASE_MANDATORY_KEYS =
            Set.of("access.database.url", "access.database.username", "access.database.password");

    /**
     * Fixed for the bean's lifetime, so changing the configuration later has no effect on this
     * instance.
     */
    private final boolean enabled;
    private final TenantContextService tenantContextService;
    private final TenantRegistryService tenantRegistryService;
    private final SysConfig sysConfig;

    public MultiTenantServiceImpl(MultiTenantConfiguration multiTenantConfiguration,
            TenantContextService tenantContextService, TenantRegistryService tenantRegistryService,
            AccessHome accessHome) {
        this.enabled = multiTenantConfiguration.getEnabled();
        this.tenantContextService = tenantContextService;
        this.tenantRegistryService = tenantRegistryService;
        this.sysConfig = accessHome.getSysConf();
    }

    /**
     * The registry values every tenant must have: its database connection.
     */
    public static Set<String> getAccessDatabaseMandatoryKeys() {
        return ACCESS_DATABASE_MANDATORY_KEYS;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getTenantId() {
        // With multi-tenancy off, this returns SINGLE_TENANT_ID even when a context is set on the
        // thread; with it on, it returns null when there is no context.
        if (!enabled) {
            return SINGLE_TENANT_ID;
        }
        return getId().orElse(null);
    }

    @Override
    public Optional<String> getId() {
        // No enabled check here: the result depends only on what is set on the thread.
        return getOptionalTenantContext().map(TenantContext::getId);
    }

    @Override
    public Optional<String> getMetaTenantId() {
        // Empty when disabled, even if the property is configured.
        return enabled ? sysConfig.get("access.multiTenant.metaTenantId") : Optional.empty();
    }

    @Override
    public String getCellId() {
        // An absent property yields "" rather than null.
        return sysConfig.get("shared.multiTenant.cellId", "");
    }

    @Override
    public boolean isTenantRegistryReady() {
        return tenantRegistryService.isReady();
    }

    @Override
    public void loadTenantContext(String tenantId) {
        // Disabled means no-op: whatever context the thread already has stays untouched.
        if (!enabled) {
            return;
        }
        try {
            tenantContextService.setTenantContext(tenantRegistryService.getTenantContext(tenantId));
        } catch (TenantRegistryException e) {
            // Wrapped unchecked, so doForEachTenant's RuntimeException handler catches a failed
            // load and moves on to the next tenant.
            throw new IllegalStateException("Cannot load the context of tenant " + tenantId, e);
        }
    }

    @Override
    public void setTenantContext(TenantContext tenantContext) {
        // Passes straight through without an enabled check.
        tenantContextService.setTenantContext(tenantContext);
    }

    @Override
    public void clearTenantContext() {
        tenantContextService.clearTenantContext();
    }

    @Override
    public Optional<TenantContext> getOptionalTenantContext() {
        return tenantContextService.getTenantContext();
    }

    @Override
    public TenantContext getTenantContext() throws TenantRegistryException {
        // Throws a checked exception rather than returning null; getValueByKeyUnsafe relies on
        // this.
        return getOptionalTenantContext()
                .orElseThrow(() -> new TenantRegistryException("No tenant context on this thread"));
    }

    @Override
    public boolean isTenantContextUnavailableWhenMTEnabled() {
        return enabled && getOptionalTenantContext().isEmpty();
    }

    @Override
    public Optional<String> getValueByKey(String key) {
        if (!enabled) {
            return Optional.empty();
        }
        // A missing key makes get return null, and map turns that into empty, so a missing key and
        // a missing context look the same.
        return getOptionalTenantContext().map(context -> context.getAdditionalProperties().get(key));
    }

    @Override
    public Optional<String> getValueByKeyUnsafe(String key) throws TenantRegistryException {
        if (!enabled) {
            return Optional.empty();
        }
        // Unlike getValueByKey, a missing context throws here; only a missing key gives empty.
        return Optional.ofNullable(getTenantContext().getAdditionalProperties().get(key));
    }

    @Override
    public Map<String, String> getAdditionalPropertiesFromTenantContext(String prefix, boolean removePrefix) {
        if (!enabled) {
            return Map.of();
        }
        // The dot is appended so that prefix "access.keys" matches "access.keys.root" (shortened
        // to "root" with removePrefix) but not "access.keysX".
        String keyPrefix = prefix + ".";
        // LinkedHashMap keeps the iteration order of the context's properties; the map stays empty
        // when there is no context.
        Map<String, String> result = new LinkedHashMap<>();
        getOptionalTenantContext().ifPresent(context -> context.getAdditionalProperties().forEach((key, value) -> {
            if (key.startsWith(keyPrefix)) {
                result.put(removePrefix ? key.substring(keyPrefix.length()) : key, value);
            }
        }));
        return result;
    }

    @Override
    public Map<String, String> getDbConnectionDetailsFromTenantContext() {
        if (!enabled) {
            return Map.of();
        }
        // Only the three database keys are kept; with no context the result is an empty map.
        return getOptionalTenantContext()
                .map(context -> context.getAdditionalProperties().entrySet().stream()
                        .filter(entry -> ACCESS_DATABASE_MANDATORY_KEYS.contains(entry.getKey()))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)))
                .orElse(Map.of());
    }

    @Override
    public Optional<String> getMasterKeyFromTenantContext() {
        if (!enabled) {
            return Optional.empty();
        }
        return getOptionalTenantContext().map(TenantContext::getMasterKey)
                .or(() -> getValueByKey(MASTER_KEY));
    }

    @Override
    public Optional<String> getJoinKeyFromTenantContext() {
        // The enabled check lives inside getValueByKey, so disabled gives empty.
        return getValueByKey(JOIN_KEY);
    }

    @Override
    public Map<String, String> getTenantCertificates() {
        return getAdditionalPropertiesFromTenantContext(CERTIFICATES_PREFIX, false);
    }

    @Override
    public Set<String> getAllTenantIds() {
        // Enabled returns every registry id, including tenants that getAllValidTenantIds would
        // drop.
        return enabled ? tenantRegistryService.getTenantIds() : Set.of(SINGLE_TENANT_ID);
    }

    @Override
    public Set<String> getAllValidTenantIds() {
        // Disabled gives an empty set here, while getAllTenantIds gives SINGLE_TENANT_ID.
        return getAllTenantContexts().keySet();
    }

    @Override
    public Map<String, TenantContext> getAllTenantContexts() {
        if (!enabled) {
            return Map.of();
        }
        Map<String, TenantContext> contexts = new LinkedHashMap<>();
        // Each call fetches every context from the registry again; nothing is cached.
        for (String tenantId : tenantRegistryService.getTenantIds()) {
            try {
                TenantContext context = tenantRegistryService.getTenantContext(tenantId);
                // A tenant missing any database key is dropped without a log line.
                if (context.getAdditionalProperties().keySet().containsAll(ACCESS_DATABASE_MANDATORY_KEYS)) {
                    contexts.put(tenantId, context);
                }
            } catch (TenantRegistryException e) {
                // A registry failure for one tenant skips only that tenant instead of failing the
                // whole listing.
                log.warn("Skipping tenant {}: {}", tenantId, e.getMessage());
            }
        }
        return contexts;
    }

    @Override
    public void doForEachTenant(Runnable action, String errorMessage) {
        if (!enabled) {
            // Runs once on the calling thread without setting or clearing any context.
            action.run();
            return;
        }
        for (String tenantId : getAllValidTenantIds()) {
            try {
                loadTenantContext(tenantId);
                action.run();
            } catch (RuntimeException e) {
                // A failure from either the load or the action is logged with the tenant id, and
                // the loop continues.
                log.error("{} (tenant {})", errorMessage, tenantId, e);
            } finally {
                // Runs even after an Error, so the next tenant or caller never inherits this
                // tenant; a context set before the call is not restored.
                clearTenantContext();
            }
        }
    }

    /**
     * Tenants are removed only in the tenant registry, whose notifications this build does not receive (see
     * {@link TenantRegistryService}); with multi-tenancy off no tenant is ever removed.
     */
    @Override
    public void listenToTenantRemoved(String listenerName, Consumer<String> onRemoved) {
        log.debug("{} follows tenant removals", listenerName);
    }

    @Override
    public void listenToTenantPropertyChanged(String listenerName, Consumer<String> onChanged, Set<String> keyPrefixes) {
        // Only logs at debug; onChanged and keyPrefixes are not kept.
        log.debug("{} follows changes of the tenant properties {}", listenerName, keyPrefixes);
    }
}
