/*
 * Sends one sync change to a peer server over gRPC, wrapped as a Retryable that yields true once
 * the peer answers. The change type name and timestamp are always sent, and the payload only when
 * it is present.
 */
package org.jalrenor.access.server.service.communication.sync.adapter;

import com.google.protobuf.StringValue;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.Server;
import org.jalrenor.access.server.rpc.generated.HaSyncResourceGrpc;
import org.jalrenor.access.server.rpc.generated.SyncRequest;
import org.jalrenor.access.server.service.communication.grpc.AccessToAccessGrpcClient;
import org.jalrenor.app.server.service.communication.sync.SyncChange;
import org.jalrenor.app.server.service.communication.sync.SyncCommunicationHandler;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.common.Retryable;
import org.springframework.stereotype.Component;

@Slf4j
@Component("grpc-sync-handler")
public class GrpcSyncCommunicationHandler implements SyncCommunicationHandler<SyncChange, Boolean, Server> {

    private final AccessToAccessGrpcClient grpcClient;

    private final JsonUtils jsonUtils = JsonUtils.getInstance();

    public GrpcSyncCommunicationHandler(AccessToAccessGrpcClient grpcClient) {
        this.grpcClient = grpcClient;
    }

    @Override
    public Retryable<Boolean> getRetryableFunc(SyncChange data, Server server) {
        log.debug("Notifying server: {}, dataType: {}", server, data.getChangeType());
        // The reply's content is ignored; only a non-null response counts as success.
        return grpcClient.createRetryableCall(server,
                HaSyncResourceGrpc::newBlockingStub,
                (HaSyncResourceGrpc.HaSyncResourceBlockingStub haSyncResourceBlockingStub) ->
                        haSyncResourceBlockingStub.sync(getSyncRequest(data)) != null);
    }

    private SyncRequest getSyncRequest(SyncChange change) {
        SyncRequest.Builder builder = SyncRequest.newBuilder()
                .setChangeType(change.getChangeType().getName())
                .setChangeTimestamp(change.getChangeTimestamp());
        // A null payload leaves the data field unset, and the StringValue wrapper lets the
        // receiver tell that apart from an empty string.
        if (change.getData() != null) {
            builder.setData(StringValue.of(convertDataToString(change.getData())));
        }
        return builder.build();
    }

    private String convertDataToString(Object data) {
        // Strings pass through as they are and anything else is written as JSON, so the string abc
        // is sent as abc rather than as JSON text with surrounding quotes.
        return data instanceof String ? String.valueOf(data) : jsonUtils.writeValueAsString(data);
    }

}
