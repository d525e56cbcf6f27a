/* Stand-in for the maker's common library: a held shared-cache lock, released on close. */
package org.jalrenor.common.cache;

public interface DistributedLock extends AutoCloseable {

    @Override
    void close();
}
