/*
 * Declares a contract to read certificate containers as a list and to store a given collection of
 * them within a Spring transaction.
 */
package org.jalrenor.access.server.service.db;

import java.util.Collection;
import java.util.List;

import org.jalrenor.access.server.model.CertificateContainer;
import org.springframework.transaction.annotation.Transactional;

public interface TrustedCertificateStorageService {

    List<CertificateContainer> getCertificates();

    @Transactional
    void replaceCertificates(Collection<CertificateContainer> certificates);
}
