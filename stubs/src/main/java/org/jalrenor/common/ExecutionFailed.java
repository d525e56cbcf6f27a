/* Stand-in for the maker's common library: a retried operation that gave up. */
package org.jalrenor.common;

public class ExecutionFailed extends RuntimeException {

    public ExecutionFailed(String message, Throwable cause) {
        super(message, cause);
    }
}
