/*
 * Checks the database-backed DistributedLockService. A held lock refuses other owners until its
 * holder releases it or it goes stale. acquireWait retries until a stale holder can be replaced.
 * The modified time on each LockEntity, set relative to now, decides staleness against the timeout
 * passed in, so no test needs to sleep for a lock to age.
 */
package org.jalrenor.access.server.service.lock;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.jalrenor.access.server.service.lock.exception.LockAlreadyAcquiredException;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.junit.jupiter.api.Test;

/**
 * The cluster-wide locks the program keeps in its database.
 */
class DistributedLockJobTest {

    private final DistributedLockService locks = AccessTestServer.bean(DistributedLockService.class);

    /**
     * Builds a lock record with its name, owner and modified time in milliseconds.
     */
    private static LockEntity lock(String name, String owner, long modified) {
        return LockEntity.builder().lockName(name).owner(owner).modified(modified).build();
    }

    @Test
    void aHeldLockIsRefusedToOthersUntilReleasedOrStale() {
        long now = System.currentTimeMillis();
        locks.acquire(lock("lk-a", "node-1", now), 60_000);
        // The holder may take its own lock again without error.
        locks.acquire(lock("lk-a", "node-1", now + 1), 60_000);
        assertThatThrownBy(() -> locks.acquire(lock("lk-a", "node-2", now + 2), 60_000))
                .isInstanceOf(LockAlreadyAcquiredException.class).hasMessageContaining("held by - node-1");
        // Releasing as an owner that does not hold the lock leaves it held, as the next acquire
        // shows.
        locks.release("lk-a", "node-2");
        assertThatThrownBy(() -> locks.acquire(lock("lk-a", "node-2", now + 3), 60_000))
                .isInstanceOf(LockAlreadyAcquiredException.class);
        locks.release("lk-a", "node-1");
        locks.acquire(lock("lk-a", "node-2", now + 4), 60_000);

        // node-2 last took it at now + 4: stale for a taker at now + 60_005, not at now + 60_004
        assertThatThrownBy(() -> locks.acquire(lock("lk-a", "node-3", now + 60_004), 60_000))
                .isInstanceOf(LockAlreadyAcquiredException.class);
        // now + 60_005 is 60_001 ms after node-2's now + 4, above the 60_000 timeout, so node-3
        // takes over; the 60_000 ms gap tried just before was not enough.
        locks.acquire(lock("lk-a", "node-3", now + 60_005), 60_000);
        locks.release("lk-a", "node-3");
    }

    @Test
    void acquireWaitRetriesUntilTheHolderIsStale() {
        long now = System.currentTimeMillis();
        // A modified time ten minutes ahead keeps the lock from going stale during the wait, so
        // acquireWait below gives up.
        locks.acquire(lock("lk-b", "node-1", now + 600_000), 300);
        // acquireWait fails with the same exception as a single acquire once its retries run out.
        assertThatThrownBy(() -> locks.acquireWait("lk-b", "node-2", 300, 100))
                .isInstanceOf(LockAlreadyAcquiredException.class).hasMessageContaining("held by - node-1");
        locks.release("lk-b", "node-1");

        // held, but stale 50 ms from now: the retries (after 10, 20, 40 ms) outlast it
        locks.acquire(lock("lk-b", "node-1", now - 250), 300);
        // The returned LockResult releases the lock for node-2.
        LockResult taken = locks.acquireWait("lk-b", "node-2", 300, 100);
        // node-2 now holds the lock, so node-1 is refused even with a fresh time.
        assertThatThrownBy(() -> locks.acquire(lock("lk-b", "node-1", System.currentTimeMillis()), 60_000))
                .isInstanceOf(LockAlreadyAcquiredException.class);
        taken.release();
        locks.acquire(lock("lk-b", "node-1", System.currentTimeMillis()), 60_000);
        locks.release("lk-b", "node-1");
    }
}
