/*
 * Reloads a root certificate from the database when a sync change of the subclass's type is
 * applied or when the node recovers from stale status. Each subclass supplies its handler and
 * change type. Both entry points share applyChange, and failures are logged, not thrown.
 */
package org.jalrenor.access.server.service.certificate.sync;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.mapping.event.RecoverFromStaleStatusEvent;
import org.jalrenor.access.server.service.certificate.handler.CertificateFileHandlerBase;
import org.jalrenor.access.server.service.certificate.handler.RootCertificateFileHandlerBase;
import org.jalrenor.app.server.service.communication.sync.SyncApplier;
import org.jalrenor.app.server.service.communication.sync.SyncChangeType;
import org.springframework.context.event.EventListener;

@Slf4j
abstract class CertificateChangeApplierBase implements SyncApplier {

    protected final CertificateFileHandlerBase certHandler;

    public CertificateChangeApplierBase(@Nonnull CertificateFileHandlerBase certHandler) {
        this.certHandler = certHandler;
    }

    @Nonnull
    @Override
    public abstract SyncChangeType getType();

    /**
     * Load the certificate from db after stale status is recovered
     */
    @EventListener(RecoverFromStaleStatusEvent.class)
    public void applyChangeStatusEvent(@Nonnull RecoverFromStaleStatusEvent change) {
        // Routes the event through applyChange, so a subclass override also governs what happens
        // on stale-status recovery.
        applyChange(change);
    }

    @Override
    public void applyChange(@Nullable Object change) {
        // The cast sits inside the try, so a handler of another type fails into the same catch as
        // a database error.
        try {
            // Load the certificate from the db
            ((RootCertificateFileHandlerBase) certHandler).forceLoadFromDB();
        } catch (Exception e) {
            // The log text is chosen by argument type: a RecoverFromStaleStatusEvent means stale
            // recovery, and anything else, null included, means an HA sync.
            if (change instanceof RecoverFromStaleStatusEvent) {
                log.error("Could not load {} certificate from database after recovering from stale status.", certHandler.getCertType(), e);
            } else {
                log.error("Could not load {} certificate from database after HA sync.", certHandler.getCertType(), e);
            }
        }
    }
}
