/* Stand-in for the maker's common library: a shared-cache operation failed. */
package org.jalrenor.common.cache.exceptions;

public class JFrogCacheException extends RuntimeException {

    public JFrogCacheException(String message) {
        super(message);
    }

    public JFrogCacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
