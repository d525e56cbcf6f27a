/*
 * Applies hybrid token certificate sync changes by clearing the hybrid certificate cache held by
 * the hybrid handler, rather than reloading from the database as the base class does.
 */
package org.jalrenor.access.server.service.certificate.sync;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import org.jalrenor.access.server.service.certificate.handler.HybridRootCertificateFileHandler;
import org.jalrenor.access.server.service.communication.sync.AccessSyncChangeType;
import org.jalrenor.app.server.service.communication.sync.SyncChangeType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HybridRootCertificateChangeApplier extends CertificateChangeApplierBase {

    @Autowired
    public HybridRootCertificateChangeApplier(@Nonnull HybridRootCertificateFileHandler hybridRootCertificateFileHandler) {
        super(hybridRootCertificateFileHandler);
    }

    @Nonnull
    @Override
    public SyncChangeType getType() {
        return AccessSyncChangeType.hybridTokenCertChange;
    }

    /**
     * Replaces the base database load, so sync changes and stale-status recovery events (routed
     * here by the inherited listener) only clear the cache. The argument is ignored.
     */
    @Override
    public void applyChange(@Nullable Object change) {
        ((HybridRootCertificateFileHandler) certHandler).invalidateHybridCache();
    }
}
