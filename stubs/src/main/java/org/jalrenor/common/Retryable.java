/* Stand-in for the maker's common library: one attempt of an operation run by ExecutionUtils.retry. */
package org.jalrenor.common;

@FunctionalInterface
public interface Retryable<T> {

    /**
     * @throws RetryException when the attempt failed and may be tried again
     */
    T tryExecute() throws RetryException;
}
