/*
 * Builds the retryable gRPC call that removes one cache entry on a peer server and returns the
 * value the peer sends back as text. CacheSyncBusAdapterImpl merges these replies and drops null
 * or blank ones. The local cache type is translated to the generated enum, and the key is sent
 * unchanged.
 */
package org.jalrenor.access.server.service.communication.sync.adapter;

import org.jalrenor.access.server.model.Server;
import org.jalrenor.access.server.rpc.generated.DistributionCacheType;
import org.jalrenor.access.server.rpc.generated.HaSyncResourceGrpc;
import org.jalrenor.access.server.rpc.generated.RemoveCachedValueRequest;
import org.jalrenor.access.server.service.communication.CacheKey;
import org.jalrenor.access.server.service.communication.DistributedCacheType;
import org.jalrenor.access.server.service.communication.grpc.AccessToAccessGrpcClient;
import org.jalrenor.app.server.service.communication.sync.SyncCommunicationHandler;
import org.jalrenor.common.Retryable;
import org.springframework.stereotype.Component;

@Component
public class GrpcCacheSyncRemoveCommunicationHandler implements SyncCommunicationHandler<CacheKey, String, Server> {

    private final AccessToAccessGrpcClient grpcClient;

    public GrpcCacheSyncRemoveCommunicationHandler(AccessToAccessGrpcClient grpcClient) {
        this.grpcClient = grpcClient;
    }

    @Override
    public Retryable<String> getRetryableFunc(CacheKey data, Server server) {
        // The request is built inside the lambda, so each run of the call builds it again, and an
        // unmapped cache type fails with IllegalArgumentException when the call runs, not when
        // this method returns.
        return grpcClient.createRetryableCall(server,
                HaSyncResourceGrpc::newBlockingStub, (HaSyncResourceGrpc.HaSyncResourceBlockingStub haSyncResourceBlockingStub) ->
                        haSyncResourceBlockingStub.removeCachedValue(getRemoveCacheValueRequest(data)).getValue()
        );
    }

    private RemoveCachedValueRequest getRemoveCacheValueRequest(CacheKey data) {
        // Only the type is translated; the key text is copied as given.
        return RemoveCachedValueRequest.newBuilder()
                .setType(mapToGrpcType(data.type()))
                .setKey(data.key())
                .build();
    }

    /**
     * Each cache type has a gRPC counterpart of the same name.
     */
    private DistributionCacheType mapToGrpcType(DistributedCacheType type) {
        if (type.equals(DistributedCacheType.JFROG_CLIENT_LOGIN)) {
            return DistributionCacheType.JFROG_CLIENT_LOGIN;
        }
        if (type.equals(DistributedCacheType.JFROG_SAML_REQUEST_ID)) {
            return DistributionCacheType.JFROG_SAML_REQUEST_ID;
        }
        if (type.equals(DistributedCacheType.SAML_REQUEST)) {
            return DistributionCacheType.SAML_REQUEST;
        }
        if (type.equals(DistributedCacheType.OAUTH_REQUEST)) {
            return DistributionCacheType.OAUTH_REQUEST;
        }
        // Any type not matched above fails here, while a null type fails earlier with a
        // NullPointerException at the first equals call.
        throw new IllegalArgumentException("Unknown cache type");
    }

}
