package org.jalrenor.access.server.service.db;

import java.util.Optional;

import org.jalrenor.access.server.service.lock.LockEntity;

/**
 * Persistence contract for named distributed locks: create, read by name, delete scoped to an
 * owner, update with a stale duration, and delete everything.
 */
public interface AccessDistributedLockStorage {

    int createLock(LockEntity lock);

    Optional<LockEntity> getLock(String lockName);

    boolean deleteLock(String lockName, String owner);

    int updateLock(LockEntity lock, long staleDuration);

    int deleteAll();
}
