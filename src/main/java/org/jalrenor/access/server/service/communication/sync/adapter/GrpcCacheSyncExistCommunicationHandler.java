/*
 * Builds the retryable gRPC call that asks one peer server whether a cache key exists and returns
 * the peer's exist flag as the result. The local cache type is translated to the generated enum,
 * and the key is sent unchanged.
 */
package org.jalrenor.access.server.service.communication.sync.adapter;

import org.jalrenor.access.server.model.Server;
import org.jalrenor.access.server.rpc.generated.CachedKeyExistRequest;
import org.jalrenor.access.server.rpc.generated.DistributionCacheType;
import org.jalrenor.access.server.rpc.generated.HaSyncResourceGrpc;
import org.jalrenor.access.server.service.communication.CacheKey;
import org.jalrenor.access.server.service.communication.DistributedCacheType;
import org.jalrenor.access.server.service.communication.grpc.AccessToAccessGrpcClient;
import org.jalrenor.app.server.service.communication.sync.SyncCommunicationHandler;
import org.jalrenor.common.Retryable;
import org.springframework.stereotype.Component;

@Component
public class GrpcCacheSyncExistCommunicationHandler implements SyncCommunicationHandler<CacheKey, Boolean, Server> {

    private final AccessToAccessGrpcClient grpcClient;

    public GrpcCacheSyncExistCommunicationHandler(AccessToAccessGrpcClient grpcClient) {
        this.grpcClient = grpcClient;
    }

    @Override
    public Retryable<Boolean> getRetryableFunc(CacheKey data, Server server) {
        // The request is built inside the lambda, so each run of the call builds it again, and an
        // unmapped cache type fails with IllegalArgumentException when the call runs, not when
        // this method returns.
        return grpcClient.createRetryableCall(server,
                HaSyncResourceGrpc::newBlockingStub, (HaSyncResourceGrpc.HaSyncResourceBlockingStub haSyncResourceBlockingStub) ->
                        haSyncResourceBlockingStub.isCachedKeyExist(getCacheKeyRequest(data)).getExist()
        );
    }

    private CachedKeyExistRequest getCacheKeyRequest(CacheKey data) {
        // Only the type is translated; the key text is copied as given.
        return CachedKeyExistRequest.newBuilder()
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
