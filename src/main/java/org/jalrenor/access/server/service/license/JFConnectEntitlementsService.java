/*
 * Answers entitlement and SaaS questions through an optional JFConnect client, initializing that
 * client lazily and at most once per tenant. Each public query goes through getEntitlementsClient,
 * which runs init when the current tenant is not yet marked initialized and turns an
 * initialization failure into a null client. Per-tenant state lives in two concurrent maps: an
 * initialized flag and a lock that serializes init with tenant removal, which clears both entries
 * and closes that tenant's client.
 */
package org.jalrenor.access.server.service.license;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.jfconnect.client.EntitlementsClient;
import org.jalrenor.jfconnect.client.JFConnectClient;
import org.jalrenor.jfconnect.client.exception.JFConnectClientException;
import org.jalrenor.jfconnect.client.rest.EntitlementResponse;
import org.jalrenor.jfconnect.client.rest.EntitlementsResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * wrapper for jfconnect entitlements services
 */
@Slf4j
@Service
public class JFConnectEntitlementsService {
    public static final String SCIM_ENTITLEMENT_NAME = "scim";
    public static final String VAULT_ENTITLEMENT_NAME = "vault_integration";
    public static final String FEDERATION_ENTITLEMENT_NAME = "access_federation";
    public static final String PROJECTS_ENTITLEMENT_NAME = "projects";
    public static final String ACCESS_ENFORCEMENT_PRODUCT_NAME = "access";

    private final JFConnectClient jfConnectClient;
    /**
     * TRUE once init finished for a tenant; FALSE while init runs or after it threw, so the next
     * query retries.
     */
    private final ConcurrentHashMap<String, Boolean> initializedClients;
    /**
     * Created on the first init attempt for a tenant; only the write side is used.
     */
    private final ConcurrentHashMap<String, ReadWriteLock> initClientsLock;
    private final MultiTenantService multiTenantService;

    /**
     * The client is optional and may be null; every query checks for that before using it.
     */
    public JFConnectEntitlementsService(@Autowired(required = false) JFConnectClient jfConnectClient,
                                        MultiTenantService multiTenantService) {
        this.jfConnectClient = jfConnectClient;
        this.multiTenantService = multiTenantService;
        initializedClients = new ConcurrentHashMap<>();
        initClientsLock = new ConcurrentHashMap<>();
        this.multiTenantService.listenToTenantRemoved("jfConnectEntitlementsService", this::onTenantRemoved);
    }

    private void init() {
        if (jfConnectClient == null) {
            return;
        }
        String tenantId = multiTenantService.getTenantId();
        // Fast path without the lock; the same test is repeated under the lock because another
        // thread may have finished init in between.
        if (initializedClients.containsKey(tenantId) && initializedClients.get(tenantId).equals(Boolean.TRUE)) {
            return;
        }

        ReadWriteLock tenantLock = initClientsLock.computeIfAbsent(tenantId, id -> new ReentrantReadWriteLock());
        try {
            tenantLock.writeLock().lock();
            if (initializedClients.containsKey(tenantId) && initializedClients.get(tenantId).equals(Boolean.TRUE)) {
                return;
            }
            // Marked FALSE first so that if loading the tenant context or jfConnectClient.init()
            // throws, the flag stays FALSE and getEntitlementsClient calls init again next time.
            initializedClients.put(tenantId, Boolean.FALSE);
            if (multiTenantService.isEnabled()) {
                multiTenantService.loadTenantContext(tenantId);
            }
            jfConnectClient.init();
            initializedClients.put(tenantId, Boolean.TRUE);
        } finally {
            tenantLock.writeLock().unlock();
        }
    }

    /**
     * Returns null, not false, when the client is unavailable or enforcement is off, so callers
     * can tell not enforced apart from not entitled.
     */
    public Boolean isEntitled(String entitlementName) {
        EntitlementsClient entitlementsClient = getEntitlementsClient();
        if (entitlementsClient == null) {
            log.debug("Entitlements client not available");
            return null;
        }
        if (!entitlementsClient.getEnforcementOn().isEnforcementOn()) {
            log.debug("Enforcement not enabled");
            return null;
        }

        return entitlementsClient.isEntitled(entitlementName);
    }

    /**
     * Same as the one-argument form, except the enforcement switch is read for the given product;
     * the entitlement itself is looked up by name only.
     */
    public Boolean isEntitled(String entitlementName, String productName) {
        EntitlementsClient entitlementsClient = getEntitlementsClient();
        if (entitlementsClient == null) {
            log.debug("Entitlements client not available");
            return null;
        }
        if (!entitlementsClient.getEnforcementOn(productName).isEnforcementOn()) {
            log.debug("Enforcement not enabled for '{}'", productName);
            return null;
        }

        return entitlementsClient.isEntitled(entitlementName);
    }

    public boolean isSaas() {
        EntitlementsClient entitlementsClient = getEntitlementsClient();
        if (entitlementsClient == null) {
            log.debug("Entitlements client not available");
            return false;
        }
        return entitlementsClient.isSaas();
    }

    public String getCentralAuthToken() {
        EntitlementsClient entitlementsClient = getEntitlementsClient();
        if (entitlementsClient == null) {
            log.debug("Entitlements client not available");
            return null;
        }
        return entitlementsClient.getCentralAuthToken("");
    }

    private EntitlementsClient getEntitlementsClient() {
        if (jfConnectClient == null) {
            log.debug("No jfConnect client initialized");
            return null;
        }
        String tenantId = multiTenantService.getTenantId();
        // Only JFConnectClientException is caught around init; any other exception reaches the
        // caller of the public query.
        if (!initializedClients.containsKey(tenantId) || initializedClients.get(tenantId).equals(Boolean.FALSE)) {
            log.debug("Client not initialized for tenant, calling init()");
            try {
                init();
            } catch (JFConnectClientException ex) {
                log.error("Failed to initialize jfConnect client", ex);
                return null;
            }
        }
        return jfConnectClient.entitlements();
    }

    public Optional<Long> getEntitlementLimit(String entitlementName) {
        // True only when the client exists, enforcement is on for the access product and the name
        // is entitled; only then is jfConnectClient used directly below, so it is non-null there.
        Boolean isEntitled = isEntitled(entitlementName, ACCESS_ENFORCEMENT_PRODUCT_NAME);
        if (isEntitled != null && isEntitled) {
            EntitlementsClient entClient = jfConnectClient.entitlements();
            Optional<EntitlementsResponse> entitlement = entClient.getEntitlementByName(entitlementName);
            if (entitlement.isEmpty()) {
                log.debug("No entitlements of type {} found", entitlementName);
                return Optional.empty();
            }
            log.debug("Entitlements found: {}", entitlement.get());
            // Picks the blocking quantity of the first entitlement whose expiry is still in the
            // future. Example: an expired entry followed by one expiring tomorrow with quantity 10
            // gives an Optional of 10; if all are expired the result is empty.
            return entitlement.stream()
                    .flatMap(response -> response.getEntitlements().stream())
                    .filter(ent -> ent.getExpiryTimestampMillis() > ClockUtils.epochMillis())
                    .map(EntitlementResponse::getBlockingQuantity)
                    .findFirst();
        }
        String msg = isEntitled == null ? "Entitlements not enabled" : "Enforcement set to false";
        log.debug(msg);
        return Optional.empty();
    }

    protected void onTenantRemoved(String tenantId) {
        // A lock exists only if init was attempted for this tenant, and init returns before
        // creating one when there is no client, so close is not reached with a null
        // jfConnectClient.
        ReadWriteLock tenantLock = initClientsLock.get(tenantId);
        if (tenantLock != null) {
            // Holding the write lock keeps removal from interleaving with an init in progress for
            // the same tenant; dropping the lock entry means a later init for that id creates a
            // fresh lock.
            tenantLock.writeLock().lock();
            try {
                initializedClients.remove(tenantId);
                initClientsLock.remove(tenantId);
                jfConnectClient.close(tenantId);
            } catch (Exception e) {
                log.error("Failed to close jfconnect client for removed tenant: {}", tenantId, e);
            } finally {
                tenantLock.writeLock().unlock();
            }
        }
        log.debug("JFConnect client is closed for tenant removed: {}", tenantId);
    }

}
