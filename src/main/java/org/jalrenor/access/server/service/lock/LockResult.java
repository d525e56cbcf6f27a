package org.jalrenor.access.server.service.lock;

import java.util.function.Supplier;

/**
 * A lock taken by {@link DistributedLockService#acquireWait}; {@link #release()} gives it up.
 */
public class LockResult {

    private final Supplier<Void> releaser;

    public LockResult(Supplier<Void> releaser) {
        this.releaser = releaser;
    }

    public void release() {
        releaser.get();
    }
}
