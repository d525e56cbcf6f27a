package org.jalrenor.access.server.service.communication.grpc;

import io.grpc.ClientInterceptor;
import io.grpc.ManagedChannel;

import org.jalrenor.access.server.model.Server;
import org.jalrenor.app.server.service.communication.sync.SyncChange;

/**
 * Contains the information about how to communicate with the servers of this strategy in a multi-server environment
 *
 * @param <T> The type on server which the strategy is attached to
 * @see ServerStrategyManager
 */
public interface ServerStrategy<T extends Server> {


    /**
     * @param server - the server
     * @return a list of the client interceptor needed to communicate with the servers of this strategy
     * @see ClientInterceptor
     */
    ClientInterceptor[] getClientInterceptor(T server);

    /**
     * @param server - the server
     * @return Managed channel for this server
     */
    ManagedChannel getManagedChannel(T server);

    /**
     * Whether the given server passes this strategy's validation.
     */
    boolean validateServer(T server);

    /**
     * Whether the given sync change should be sent to this server. It may depend on the server's
     * own properties, such as its version.
     */
    boolean shouldPublishChange(T server, SyncChange data);
}
