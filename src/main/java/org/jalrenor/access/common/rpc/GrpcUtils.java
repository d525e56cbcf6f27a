package org.jalrenor.access.common.rpc;

import java.util.concurrent.TimeUnit;

import io.grpc.ManagedChannel;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class GrpcUtils {
    private static final long SHUTDOWN_TIMEOUT_SECONDS = 5;

    private GrpcUtils() {
    }

    /**
     * Shuts the channel down, waiting a few seconds for calls in flight before forcing it. A null channel is ignored.
     */
    public static void shutdown(ManagedChannel channel) {
        if (channel == null || channel.isShutdown()) {
            return;
        }
        try {
            if (!channel.shutdown().awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                channel.shutdownNow();
            }
        } catch (InterruptedException e) {
            channel.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
