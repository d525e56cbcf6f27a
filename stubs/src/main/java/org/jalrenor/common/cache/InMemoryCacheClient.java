/* Stand-in for the maker's shared-cache client: keeps entries in this JVM, one store per cache URL and parameters. */
package org.jalrenor.common.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.jalrenor.common.cache.exceptions.JFrogCacheException;

public class InMemoryCacheClient implements CacheClient {

    private static final Map<String, InMemoryCacheClient> CLIENTS = new ConcurrentHashMap<>();

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    private record Entry(String value, long expiresAt) {
        boolean expired(long now) {
            return expiresAt > 0 && now >= expiresAt;
        }
    }

    /**
     * The same URL and parameters give the same store.
     */
    public static InMemoryCacheClient forUrl(String url, String parameters) {
        return CLIENTS.computeIfAbsent(url + "|" + parameters, k -> new InMemoryCacheClient());
    }

    @Override
    public String get(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.expired(System.currentTimeMillis())) {
            entries.remove(key, entry);
            return null;
        }
        return entry.value();
    }

    @Override
    public void set(String key, String value, long expireAfterWriteSeconds) {
        long expiresAt = expireAfterWriteSeconds > 0
                ? System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(expireAfterWriteSeconds) : 0;
        entries.put(key, new Entry(value, expiresAt));
    }

    @Override
    public void setWithoutExpiry(String key, String value) {
        set(key, value, 0);
    }

    @Override
    public List<String> getKeysWithPrefix(String prefix) {
        long now = System.currentTimeMillis();
        return entries.entrySet().stream()
                .filter(e -> e.getKey().startsWith(prefix) && !e.getValue().expired(now))
                .map(Map.Entry::getKey)
                .sorted()
                .toList();
    }

    @Override
    public boolean invalidate(String key) {
        return entries.remove(key) != null;
    }

    @Override
    public DistributedLock acquireLock(String lockName, long timeoutSeconds) {
        ReentrantLock lock = locks.computeIfAbsent(lockName, k -> new ReentrantLock(true));
        try {
            if (!lock.tryLock(timeoutSeconds, TimeUnit.SECONDS)) {
                throw new JFrogCacheException("Timed out waiting for lock " + lockName);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new JFrogCacheException("Interrupted waiting for lock " + lockName, e);
        }
        return lock::unlock;
    }
}
