/* Stand-in for the maker's common library: client of the shared key-value cache. */
package org.jalrenor.common.cache;

import java.util.List;

public interface CacheClient {

    /**
     * @return the value, or null when the key is absent or expired
     */
    String get(String key);

    /**
     * @param expireAfterWriteSeconds 0 or less keeps the entry until it is invalidated
     */
    void set(String key, String value, long expireAfterWriteSeconds);

    void setWithoutExpiry(String key, String value);

    List<String> getKeysWithPrefix(String prefix);

    boolean invalidate(String key);

    /**
     * Waits up to timeoutSeconds for the named lock.
     *
     * @throws org.jalrenor.common.cache.exceptions.JFrogCacheException when the lock is not acquired in time
     */
    DistributedLock acquireLock(String lockName, long timeoutSeconds);
}
