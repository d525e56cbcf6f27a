/*
 * A Spring-managed master key storage that passes the master key status DAO to the inherited base
 * logic and adds no behaviour of its own.
 */
package org.jalrenor.access.server.service.db;

import org.jalrenor.access.key.master.MasterKeyStorageBase;
import org.jalrenor.access.server.db.dao.AccessMasterKeyStatusDao;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MasterKeyStorageService extends MasterKeyStorageBase {
    @Autowired
    public MasterKeyStorageService(AccessMasterKeyStatusDao masterKeyDao) {
        super(masterKeyDao);
    }
}
