/*
 * Serves four unary gRPC calls from other nodes. The sync call rebuilds a SyncChange from the
 * request and passes it to the handler picked once in the constructor. The three cache calls map
 * the wire cache type onto the local enum and query or evict entries held by DistributedCacheImpl
 * on this node only. Each call goes through reply, which sends either the built response or, on a
 * runtime failure, an INTERNAL error status.
 */
package org.jalrenor.access.server.rpc;

import com.google.protobuf.Empty;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.rpc.generated.CachedKeyExistRequest;
import org.jalrenor.access.server.rpc.generated.CachedKeyExistResponse;
import org.jalrenor.access.server.rpc.generated.DistributionCacheType;
import org.jalrenor.access.server.rpc.generated.HaSyncResourceGrpc;
import org.jalrenor.access.server.rpc.generated.RemoveCachedKeyRequest;
import org.jalrenor.access.server.rpc.generated.RemoveCachedKeyResponse;
import org.jalrenor.access.server.rpc.generated.RemoveCachedValueRequest;
import org.jalrenor.access.server.rpc.generated.RemoveCachedValueResponse;
import org.jalrenor.access.server.rpc.generated.SyncRequest;
import org.jalrenor.access.server.service.communication.DistributedCacheImpl;
import org.jalrenor.access.server.service.communication.DistributedCacheType;
import org.jalrenor.app.server.service.communication.sync.RpcHandler;
import org.jalrenor.app.server.service.communication.sync.SyncChange;
import org.jalrenor.app.server.service.communication.sync.SyncChangeType;
import org.jalrenor.app.server.service.communication.sync.SyncService;
import org.jalrenor.common.JsonUtils;
import org.springframework.stereotype.Component;

/**
 * The node-to-node calls this node serves: a sync change from another node goes to the sync
 * service's "sync" handler, and cache questions are answered from this node's own caches.
 */
@Slf4j
@Component
public class HaSyncResourceService extends HaSyncResourceGrpc.HaSyncResourceImplBase {

    private static final String SYNC_HANDLER = "sync";

    private final RpcHandler<SyncChange> syncHandler;
    private final DistributedCacheImpl distributedCache;

    public HaSyncResourceService(SyncService syncService, DistributedCacheImpl distributedCache) {
        // The handler is looked up once, by exact name, and only the first match is kept. A
        // handler list without one named sync makes construction throw, so the bean cannot be
        // created.
        this.syncHandler = syncService.handlers().stream()
                .filter(handler -> SYNC_HANDLER.equals(handler.getName()))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("The sync service has no '" + SYNC_HANDLER + "' handler"));
        this.distributedCache = distributedCache;
    }

    /**
     * The data arrives as sent: JSON, or a plain string; the appliers read it into their type.
     */
    @Override
    public void sync(SyncRequest request, StreamObserver<Empty> responseObserver) {
        // hasData separates an absent data message from one holding an empty string. The absent
        // case gives the change a null payload, which the handler must accept.
        SyncChange change = new SyncChange(new SyncChangeType(request.getChangeType()), request.getChangeTimestamp(),
                request.hasData() ? request.getData().getValue() : null);
        reply(responseObserver, () -> {
            // The caller gets its empty reply only after the handler returns on this call's
            // thread. An exception from the handler becomes an INTERNAL status instead.
            syncHandler.handle(change);
            return Empty.getDefaultInstance();
        });
    }

    @Override
    public void isCachedKeyExist(CachedKeyExistRequest request, StreamObserver<CachedKeyExistResponse> responseObserver) {
        reply(responseObserver, () -> CachedKeyExistResponse.newBuilder()
                .setExist(distributedCache.isCachedLocally(toCacheType(request.getType()), request.getKey()))
                .build());
    }

    @Override
    public void removeCachedKey(RemoveCachedKeyRequest request, StreamObserver<RemoveCachedKeyResponse> responseObserver) {
        // The key is removed from this node's cache only, and the reply reports what
        // removeKeyLocally returned.
        reply(responseObserver, () -> RemoveCachedKeyResponse.newBuilder()
                .setRemoved(distributedCache.removeKeyLocally(toCacheType(request.getType()), request.getKey()))
                .build());
    }

    /**
     * The removed value goes back as JSON (a string as it is); an empty string when none was held.
     */
    @Override
    public void removeCachedValue(RemoveCachedValueRequest request, StreamObserver<RemoveCachedValueResponse> responseObserver) {
        reply(responseObserver, () -> {
            Object value = distributedCache.removeValueLocally(toCacheType(request.getType()), request.getKey());
            // A held string "abc" goes back as abc, and any other object goes back as its
            // JsonUtils text. A null value goes back as the empty string, so that empty result
            // stands both for no value and for a held empty string.
            String wireValue = value == null ? "" : value instanceof String text ? text : JsonUtils.getInstance().valueToString(value);
            return RemoveCachedValueResponse.newBuilder().setValue(wireValue).build();
        });
    }

    private static DistributedCacheType toCacheType(DistributionCacheType type) {
        // This relies on both enums sharing constant names. A wire constant without a local
        // counterpart makes valueOf throw IllegalArgumentException, and because this runs inside
        // the reply supplier, that becomes an INTERNAL status.
        return DistributedCacheType.valueOf(type.name());
    }

    /**
     * A failure goes back to the caller as an INTERNAL status, so it counts the node as failed.
     */
    private static <T> void reply(StreamObserver<T> responseObserver, Supplier<T> call) {
        T response;
        try {
            // The response is built fully before anything is sent, so an error never follows an
            // onNext.
            response = call.get();
        } catch (RuntimeException e) {
            log.warn("Failed to serve a call from another node: {}", e.getMessage());
            log.debug("", e);
            // The exception message travels in the status description, while the stack trace is
            // logged only at debug level.
            responseObserver.onError(Status.INTERNAL.withDescription(e.getMessage()).asRuntimeException());
            return;
        }
        // onNext and then onCompleted is the unary order. Only RuntimeException is caught, so an
        // Error leaves this method uncaught.
        responseObserver.onNext(response);
        responseObserver.onCompleted();
    }
}
