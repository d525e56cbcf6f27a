/*
 * Binds the token root key and certificate change type to the token root certificate handler.
 * Applying such a change, or recovering from stale status, reloads that certificate from the
 * database through the base class.
 */
package org.jalrenor.access.server.service.certificate.sync;

import jakarta.annotation.Nonnull;

import org.jalrenor.access.server.service.certificate.handler.TokenRootCertificateFileHandler;
import org.jalrenor.access.server.service.communication.sync.AccessSyncChangeType;
import org.jalrenor.app.server.service.communication.sync.SyncChangeType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class TokenRootCertificateChangeApplier extends CertificateChangeApplierBase {

    @Autowired
    public TokenRootCertificateChangeApplier(@Nonnull TokenRootCertificateFileHandler tokenCertHandler) {
        super(tokenCertHandler);
    }

    @Nonnull
    @Override
    public SyncChangeType getType() {
        return AccessSyncChangeType.tokenRootKeyAndCertChange;
    }
}
