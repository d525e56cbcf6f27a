/*
 * Unchecked exception carrying a retried task's final failure; its package-private constructors
 * limit creation to this package.
 */
package org.jalrenor.access.util;

public class ExecutionFailed extends RuntimeException {
    ExecutionFailed(String msg) {
        super(msg);
    }

    ExecutionFailed(String msg, Throwable t) {
        super(msg, t);
    }
}
