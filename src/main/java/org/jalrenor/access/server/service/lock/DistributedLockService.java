package org.jalrenor.access.server.service.lock;

/**
 * Named locks shared by the nodes of the cluster through the database. A lock held longer than its stale
 * duration may be taken over by another owner.
 */
public interface DistributedLockService {

    /**
     * Retries until the lock is taken or about the stale duration has passed.
     *
     * @throws org.jalrenor.access.server.service.lock.exception.LockAlreadyAcquiredException when it stays held
     */
    LockResult acquireWait(String lockName, String owner, long lockStaleDuration, int maxDelay);

    /**
     * @throws org.jalrenor.access.server.service.lock.exception.LockAlreadyAcquiredException when it is held
     */
    void acquire(LockEntity lockEntity, long lockStaleDurationMillis);

    /**
     * Releases the lock if this owner holds it.
     */
    void release(String lockName, String owner);
}
