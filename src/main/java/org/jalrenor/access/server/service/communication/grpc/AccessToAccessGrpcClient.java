package org.jalrenor.access.server.service.communication.grpc;

import io.grpc.ManagedChannel;
import io.grpc.stub.AbstractStub;

import java.util.function.Function;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.Server;
import org.jalrenor.common.Retryable;
import org.springframework.stereotype.Component;

/**
 * Grpc client to be used for grpc communication between access node and access node(s).
 * Each stub it creates gets the interceptors of the server's strategy and a channel to the node.
 */
@Slf4j
@Component
public class AccessToAccessGrpcClient {
    private final ServerStrategyManager serverStrategyManager;

    public AccessToAccessGrpcClient(ServerStrategyManager serverStrategyManager) {
        this.serverStrategyManager = serverStrategyManager;
    }

    public <T extends AbstractStub<T>, S> Retryable<S> createRetryableCall(Server server, Function<ManagedChannel, T> stubSupplier, Function<T, S> apiCall) {
        ManagedChannel channel = serverStrategyManager.getManagedChannel(server);
        String nodeId = server.getUniqueName();
        Supplier<T> stub = createStub(server, channel, stubSupplier);

        return GrpcRetryableCallSupplier.createRetryableCall(apiCall, nodeId, stub, channel.authority());
    }

    // The interceptors are resolved lazily, each time a stub is requested
    private <T extends AbstractStub<T>> Supplier<T> createStub(Server server, ManagedChannel channel, Function<ManagedChannel, T> stubSupplier) {
        return () -> stubSupplier.apply(channel).withInterceptors(serverStrategyManager.getClientInterceptor(server));
    }

}
