/* Stand-in for the maker's application library: makes the call that sends data to one server. */
package org.jalrenor.app.server.service.communication.sync;

import org.jalrenor.common.Retryable;

/**
 * @param <T> the data sent
 * @param <R> the reply
 * @param <S> the server
 */
public interface SyncCommunicationHandler<T, R, S> {

    Retryable<R> getRetryableFunc(T data, S server);
}
