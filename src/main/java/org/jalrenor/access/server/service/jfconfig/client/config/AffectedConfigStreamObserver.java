/*
 * Subscribes over gRPC to notices of changed configuration keys, limited to a fixed key set, with
 * the base observer passing each response to the handler. Each resubscribe opens a new stream with
 * this object as its receiver, then hands the handler a full-invalidation notice, since changes
 * made while no stream was open go unreported.
 */
package org.jalrenor.access.server.service.jfconfig.client.config;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.proto.generated.AffectedConfigsResponse;
import org.jalrenor.access.proto.generated.ConfigUpdateType;
import org.jalrenor.access.proto.generated.OnConfigAffectedRequest;
import org.jalrenor.access.proto.generated.PlatformConfigResourceGrpc;
import org.jalrenor.access.server.service.jfconfig.client.grpc.GrpcStreamObserver;

/**
 * Observer for streaming notifications on affected configuration keys.
 */
@Slf4j
public class AffectedConfigStreamObserver extends GrpcStreamObserver<OnConfigAffectedRequest, AffectedConfigsResponse, PlatformConfigResourceGrpc.PlatformConfigResourceStub> {

  /**
   * Sent with every subscription request to limit which keys are reported.
   */
  private final Set<String> relevantKeys;

  /**
   * Built once and reused on every resubscribe; it carries only the type, no keys.
   */
  private static final AffectedConfigsResponse FULL_INVALIDATION_MESSAGE =
          AffectedConfigsResponse.newBuilder().setType(ConfigUpdateType.FULL_INVALIDATION).build();

    public AffectedConfigStreamObserver(Consumer<AffectedConfigsResponse> handler, Set<String> relevantKeys,
      Supplier<PlatformConfigResourceGrpc.PlatformConfigResourceStub> grpcStubSupplier, int keepAliveTimeout,
      int resubscribeDelay) {
    super(handler, grpcStubSupplier, keepAliveTimeout,resubscribeDelay);
    this.relevantKeys = relevantKeys;

  }

  @Override
  protected void resubscribe() {
      log.info("publishing full invalidation and attempting to resubscribe to affected configuration changes");
      // withWaitForReady makes the call wait for a ready channel instead of failing at once; the
      // one-day deadline caps each stream's lifetime.
      getGrpcStubSupplier().get()
        .withWaitForReady()
        .withDeadlineAfter(1, TimeUnit.DAYS)
        .onConfigAffected(OnConfigAffectedRequest.newBuilder().addAllRelevantKeys(relevantKeys).build(), this);
    accept(FULL_INVALIDATION_MESSAGE);
  }
}
