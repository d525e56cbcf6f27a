/*
 * Implements lock storage by converting LockEntity to and from the DAO's DbLock with a MapStruct
 * mapper and passing each call to AccessDistributedLockDao. Every method catches SQLException and
 * rethrows it as AccessStorageException, naming the lock where one is given. Counts and booleans
 * from the DAO are returned unchanged, so callers decide what zero rows or false means.
 */
package org.jalrenor.access.server.service.db;

import java.sql.SQLException;
import java.util.Optional;

import org.jalrenor.access.server.db.dao.AccessDistributedLockDao;
import org.jalrenor.access.server.db.entity.DbLock;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.service.lock.DistributedLockMapper;
import org.jalrenor.access.server.service.lock.LockEntity;
import org.mapstruct.factory.Mappers;
import org.springframework.stereotype.Service;

@Service
public class AccessDistributedLockStorageImpl implements AccessDistributedLockStorage {
    private final AccessDistributedLockDao accessDistributedLockDao;
    /**
     * Obtained once from MapStruct's factory and shared as a static field by all instances.
     */
    private final static DistributedLockMapper mapper = Mappers.getMapper(DistributedLockMapper.class);

    public AccessDistributedLockStorageImpl(AccessDistributedLockDao accessDistributedLockDao) {
        this.accessDistributedLockDao = accessDistributedLockDao;
    }

    @Override
    public int createLock(LockEntity lockEntity) {
        try {
            return accessDistributedLockDao.createLock(mapper.toDbLock(lockEntity));
        } catch (SQLException e) {
            throw new AccessStorageException("Failed to create lock", e);
        }
    }

    @Override
    public Optional<LockEntity> getLock(String lockName) {
        try {
            Optional<DbLock> lock = accessDistributedLockDao.getLock(lockName);
            // An absent row gives an empty Optional; only a present DbLock is mapped to an entity.
            return lock.map(mapper::toEntity);
        } catch (SQLException e) {
            throw new AccessStorageException("Failed to find lock by name '" + lockName + "'", e);
        }
    }

    @Override
    public int updateLock(LockEntity lock, long staleDuration) {
        try {
            // Only the entity's name, owner and modified time reach the DAO, together with
            // staleDuration; other entity fields are not used by the update.
            return accessDistributedLockDao.updateLock(lock.getLockName(), lock.getOwner(), lock.getModified(), staleDuration);
        } catch (SQLException e) {
            throw new AccessStorageException("Failed to update lock named '" + lock.getLockName() + "'", e);
        }
    }

    @Override
    public boolean deleteLock(String lockName, String owner) {
        try {
            // Owner is passed along with the name, so the DAO delete is scoped to that owner
            // rather than the name alone.
            return accessDistributedLockDao.deleteLock(lockName, owner);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not delete lock '" + lockName + "'", e);
        }
    }

    @Override
    public int deleteAll() {
        try {
            // Returns the DAO's count as is, so zero means the DAO reported nothing removed.
            return accessDistributedLockDao.deleteAll();
        } catch (SQLException e) {
            throw new AccessStorageException("Could not delete all locks", e);
        }
    }
}
