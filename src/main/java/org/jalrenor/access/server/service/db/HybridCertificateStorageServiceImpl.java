/*
 * Looks up the config entry named "hybrid.access.keys" through the configs DAO and wraps it as a
 * certificate container. The entry's name becomes the certificate name and its raw data bytes
 * become the certificate text. When no entry exists, the result is empty.
 */
package org.jalrenor.access.server.service.db;

import java.sql.SQLException;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.db.dao.AccessConfigsDao;
import org.jalrenor.access.server.db.entity.DbConfig;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.model.CertificateContainer;
import org.jalrenor.access.server.model.CertificateContainerImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class HybridCertificateStorageServiceImpl implements HybridCertificateStorageService {
    private final AccessConfigsDao accessConfigsDao;

    @Autowired
    public HybridCertificateStorageServiceImpl(AccessConfigsDao accessConfigsDao) {
        this.accessConfigsDao = accessConfigsDao;
    }

    @Override
    public Optional<CertificateContainer> getCertificate() {
        try {
            // The key is fixed, so at most one certificate is ever returned. A database error is
            // not treated as absence: the SQLException is rethrown as AccessStorageException.
            Optional<DbConfig> configByConfigName = accessConfigsDao.findConfigByConfigName("hybrid.access.keys");
            if(configByConfigName.isPresent()) {
                DbConfig dbConfig = configByConfigName.get();
                return Optional.of(CertificateContainerImpl.builder()
                        .certificateName(dbConfig.getConfigName())
                        .certificate(new String(dbConfig.getData()))
                        .build());
            }
        } catch(SQLException e) {
           throw new AccessStorageException("Could not find config ", e);
        }
        // Reached only when the lookup succeeded but found no row.
        return Optional.empty();
    }
}
