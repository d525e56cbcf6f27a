package org.jalrenor.access.server.service.communication;

import java.util.List;
import java.util.Map;

/**
 * Publishes a change to the peers.
 *
 * @param <T> the change
 * @param <S> the peer
 */
public interface BusAdapter<T, S> {

    Map<S, Boolean> publishChange(T data);

    /**
     * @param serversOverride the peers to use instead of all of them; null or empty for all
     */
    Map<S, Boolean> publishChange(T data, List<S> serversOverride);
}
