package org.jalrenor.access.server.security;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jalrenor.access.multitenant.MultiTenantService;

/**
 * Supplier that lazily create an object.
 * When multitenant is enabled it will create an object for each tenant.
 *
 * @param <T> Type of the object to create
 */
public class TenantAwareLazyObject<T> {
    /**
     * Holds one object per tenant id; computeIfAbsent creates it at most once per id.
     */
    private final Map<String, T> tenantSpecificObject = new ConcurrentHashMap<>();
    private final Supplier<T> supplier;
    private final MultiTenantService multiTenantService;

    public TenantAwareLazyObject(Supplier<T> supplier, MultiTenantService multiTenantService) {
        this.supplier = supplier;
        this.multiTenantService = multiTenantService;
    }

    public T get() {
        return tenantSpecificObject.computeIfAbsent(getTenantId(), s -> supplier.get());
    }

    public void invalidateAll() {
        tenantSpecificObject.clear();
    }

    public void invalidateAll(Consumer<T> consumer) {
        tenantSpecificObject.values().forEach(consumer);
        invalidateAll();
    }

    /**
     * Returns the removed object, or null if this tenant had none.
     */
    public T invalidate() {
        return tenantSpecificObject.remove(getTenantId());
    }

    @NotNull
    private String getTenantId() {
        return multiTenantService.getTenantId();
    }

    /**
     * Unlike get, never creates the object.
     */
    public Optional<T> getIfPresent() {
        return Optional.ofNullable(tenantSpecificObject.get(getTenantId()));
    }

    /**
     * The consumer runs only when an object was actually removed.
     */
    public void invalidate(Consumer<T> consumer) {
        T invalidated = invalidate();
        if (null != invalidated) {
            consumer.accept(invalidated);
        }
    }
}
