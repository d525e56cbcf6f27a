package org.jalrenor.access.server.service.multitenant;

import java.util.Comparator;
import java.util.List;

import org.jalrenor.access.multitenant.TenantDBMigrationCompletedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * Service component listening for the completion of the tenant database migration process.
 * It notifies all registered MigrationListener instances, sorted by their order.
 */
@Service
public class TenantDbMigrationListener {

    private final List<MigrationListener> listeners;

    public TenantDbMigrationListener(List<MigrationListener> listeners) {
        // Sorted once here; Stream.sorted is stable, so listeners with equal order keep their
        // relative position in the injected list.
        this.listeners = listeners.stream().sorted(Comparator.comparingInt(
                listener -> listener.getMigrationListenerOrder().getOrder()
        )).toList();
    }

    @EventListener(TenantDBMigrationCompletedEvent.class)
    public void onTenantDBMigrationCompleted() {
        // Listeners run synchronously in this order; an exception from one stops the ones after
        // it.
        for (MigrationListener listener : listeners) {
            listener.onTenantDBMigrationCompleted();
        }
    }
}
