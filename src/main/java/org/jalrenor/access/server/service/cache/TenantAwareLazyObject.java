package org.jalrenor.access.server.service.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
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
    private final Map<String, T> tenantSpecificObject;
    private final Supplier<T> supplier;
    private final MultiTenantService multiTenantService;
    /**
     * Runs on an object dropped by clear or invalidateAll; null when nothing must be released.
     */
    private final Consumer<T> onRemove;
    /**
     * Set only when the objects expire; it then backs tenantSpecificObject.
     */
    private final LoadingCache<String, T> expiringObjects;

    public TenantAwareLazyObject(Supplier<T> supplier, MultiTenantService multiTenantService) {
        this(supplier, null, multiTenantService);
    }

    public TenantAwareLazyObject(Supplier<T> supplier, Consumer<T> onRemove, MultiTenantService multiTenantService) {
        this.supplier = supplier;
        this.onRemove = onRemove;
        this.multiTenantService = multiTenantService;
        this.tenantSpecificObject = new ConcurrentHashMap<>();
        this.expiringObjects = null;
    }

    /**
     * Each tenant's object is created again once the given time has passed since its creation; a
     * failure of the supplier is thrown as UncheckedExecutionException.
     */
    public TenantAwareLazyObject(Supplier<T> supplier, long expireAfterWrite, TimeUnit unit, MultiTenantService multiTenantService) {
        this.supplier = supplier;
        this.onRemove = null;
        this.multiTenantService = multiTenantService;
        this.expiringObjects = CacheBuilder.newBuilder().expireAfterWrite(expireAfterWrite, unit).build(CacheLoader.from(supplier::get));
        this.tenantSpecificObject = expiringObjects.asMap();
    }

    public T get() {
        if (expiringObjects != null) {
            return expiringObjects.getUnchecked(getTenantId());
        }
        return tenantSpecificObject.computeIfAbsent(getTenantId(), s -> supplier.get());
    }

    public void invalidateAll() {
        if (onRemove != null) {
            tenantSpecificObject.values().forEach(onRemove);
        }
        tenantSpecificObject.clear();
    }

    /**
     * Drops the object of the given tenant, releasing it through onRemove.
     */
    public void clear(String tenantId) {
        T removed = tenantSpecificObject.remove(tenantId);
        if (removed != null && onRemove != null) {
            onRemove.accept(removed);
        }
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
        return Optional.ofNullable(multiTenantService.getTenantId()).orElse("");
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
