/*
 * Gives access to the stored hybrid certificate, or empty when none is stored.
 */
package org.jalrenor.access.server.service.db;

import java.util.Optional;

import org.jalrenor.access.server.model.CertificateContainer;

public interface HybridCertificateStorageService {

    Optional<CertificateContainer> getCertificate();
}
