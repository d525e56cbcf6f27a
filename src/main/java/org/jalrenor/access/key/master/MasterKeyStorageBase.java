/*
 * Implements MasterKeyStorage by delegating to a MasterKeyStatusDao. Its only rule of its own
 * decides whether a failed insert means another node won the race or the store itself failed.
 */
package org.jalrenor.access.key.master;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.key.master.exception.MasterKeyStorageException;
import org.jalrenor.access.key.master.status.DbMasterKeyStatus;
import org.jalrenor.access.key.master.status.MasterKeyStatusDao;

/**
 * {@link MasterKeyStorage} over a {@link MasterKeyStatusDao}.
 */
@Slf4j
public abstract class MasterKeyStorageBase implements MasterKeyStorage {
    private final MasterKeyStatusDao masterKeyStatusDao;

    protected MasterKeyStorageBase(MasterKeyStatusDao masterKeyStatusDao) {
        this.masterKeyStatusDao = masterKeyStatusDao;
    }

    @Override
    public DbMasterKeyStatus getMasterKeyStatus() {
        return masterKeyStatusDao.getMasterKeyStatus();
    }

    @Override
    public boolean insertMasterKeyStatus(DbMasterKeyStatus masterKeyStatus) {
        try {
            // A positive row count from the DAO counts as stored; zero rows gives false.
            return masterKeyStatusDao.addMasterKeyStatus(masterKeyStatus) > 0;
        } catch (MasterKeyStorageException e) {
            // Re-reading the status after a failed insert separates the two cases. A status now
            // present means another node stored one first, so false is returned. Still none means
            // the store itself failed, and startup stops with IllegalStateException.
            if (masterKeyStatusDao.getMasterKeyStatus() == null) {
                log.error("Could not store the master key fingerprint: {}", e.getMessage());
                throw new IllegalStateException("Could not store the master key fingerprint", e);
            }
            log.debug("Could not store the master key fingerprint: {}", e.getMessage());
            return false;
        }
    }

    @Override
    public boolean isKeyExists(String fingerprint) {
        return masterKeyStatusDao.exists(fingerprint);
    }
}
