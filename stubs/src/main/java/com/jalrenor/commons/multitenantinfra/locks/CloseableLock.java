// Stand-in for the platform's multi-tenancy library (com.jalrenor.commons.multitenantinfra), which is not published.
// A lock usable in try-with-resources: lock() acquires it and close() releases it.
package com.jalrenor.commons.multitenantinfra.locks;

import java.util.concurrent.locks.Lock;

public class CloseableLock<T extends Lock> implements AutoCloseable {
    private final T lock;

    public CloseableLock(T lock) {
        this.lock = lock;
    }

    public CloseableLock<T> lock() {
        lock.lock();
        return this;
    }

    @Override
    public void close() {
        lock.unlock();
    }
}
