/*
 * Opens a plaintext gRPC channel to localhost at the given router port with a cap on inbound
 * message size; build is static, and instantiating the class throws IllegalStateException.
 */
package org.jalrenor.access.server.service.jfconfig;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

public class JFConfigChannelBuilder {

    JFConfigChannelBuilder() {
        throw new IllegalStateException("Utility class");
    }

    public static ManagedChannel build(int routerPort, int maxInboundMessageSize) {
        return ManagedChannelBuilder.forTarget(String.format("localhost:%s", routerPort))
                .usePlaintext()
                .maxInboundMessageSize(maxInboundMessageSize)
                .build();
    }
}
