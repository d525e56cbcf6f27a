package org.jalrenor.access.server.service.communication.grpc;

import io.grpc.ClientInterceptor;
import io.grpc.ManagedChannel;

import java.lang.reflect.ParameterizedType;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jalrenor.access.server.model.Server;
import org.jalrenor.app.server.service.communication.sync.SyncChange;
import org.springframework.stereotype.Service;

/**
 * servers perform operations, such as validating, getting a client interceptor to communicate with that server etc..
 * Some of those operations differ depending on the server type.
 * For example: when communicating with Node we send the admin token + node-id.
 * <p>
 * Server type-specific code is encapsulated in one place to avoid boilerplate (if(node){},if(router){}),
 * It means, if one wants to understand the flow of what happens on specific server type, one can look easily at the relevant strategy.
 * Think of this as a first-class switch-statement for all server types
 * <p>
 *
 * @see ServerStrategy
 */
@Service
public class ServerStrategyManager implements ServerStrategy<Server> {
    /**
     * Keyed by the exact concrete server class that each strategy declares.
     */
    private final Map<Class<? extends Server>, ServerStrategy<? extends Server>> strategies;

    public ServerStrategyManager(Set<ServerStrategy<? extends Server>> serverStrategies) {
        // Collectors.toMap throws IllegalStateException on duplicate keys, so two strategies for
        // the same server type fail construction.
        strategies = serverStrategies.stream()
                .collect(Collectors.toMap(ServerStrategyManager::getServerType, Function.identity()));
    }

    @Override
    public ClientInterceptor[] getClientInterceptor(Server server) {
        return getStrategy(server).getClientInterceptor(server);
    }

    @Override
    public ManagedChannel getManagedChannel(Server server) {
        return getStrategy(server).getManagedChannel(server);
    }

    @Override
    public boolean validateServer(Server server) {
        return getStrategy(server).validateServer(server);
    }

    @Override
    public boolean shouldPublishChange(Server server, SyncChange data) {
        return getStrategy(server).shouldPublishChange(server, data);
    }

    private ServerStrategy<Server> getStrategy(Server server) {
        // The lookup matches getClass() exactly. A subclass of a registered server type finds no
        // strategy and is rejected below.
        ServerStrategy<Server> strategy = (ServerStrategy<Server>) strategies.get(server.getClass());
        if (strategy == null) {
            throw new IllegalArgumentException("Unsupported server type");
        }
        return strategy;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Server> getServerType(ServerStrategy<? extends Server> serverStrategy) {
        // Reads the type argument of the first interface declared directly on the strategy's
        // class. ServerStrategy<ConcreteServer> must be that first interface. Otherwise the cast
        // to ParameterizedType fails, or the wrong class becomes the key.
        return (Class<? extends Server>) ((ParameterizedType) serverStrategy.getClass().getGenericInterfaces()[0]).getActualTypeArguments()[0];
    }
}
