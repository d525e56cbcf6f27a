/*
 * Binds the TLS root key and certificate change type to the TLS root certificate handler. Applying
 * such a change, or recovering from stale status, reloads that certificate from the database
 * through the base class.
 */
package org.jalrenor.access.server.service.certificate.sync;

import jakarta.annotation.Nonnull;

import org.jalrenor.access.server.service.certificate.handler.TLSRootCertificateFileHandler;
import org.jalrenor.access.server.service.communication.sync.AccessSyncChangeType;
import org.jalrenor.app.server.service.communication.sync.SyncChangeType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class TLSRootCertificateChangeApplier extends CertificateChangeApplierBase {

    @Autowired
    public TLSRootCertificateChangeApplier(@Nonnull TLSRootCertificateFileHandler tlsCertHandler) {
        super(tlsCertHandler);
    }

    @Nonnull
    @Override
    public SyncChangeType getType() {
        return AccessSyncChangeType.tlsRootKeyAndCertChange;
    }
}
