/*
 * Reads, writes and deletes platform config entries through the shared gRPC client, and subscribes
 * to push notifications for changed keys. Each request/response call passes a blocking-stub
 * factory, a request lambda and an operation name to withRetry. Reads turn an empty result into
 * Optional.empty or an empty list. Writes drop the result. Each subscription creates an
 * AffectedConfigStreamObserver and keeps it in a list, so close can cancel all of them.
 */
package org.jalrenor.access.server.service.jfconfig.client.config;

import io.grpc.ManagedChannel;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jalrenor.access.proto.generated.AffectedConfigsResponse;
import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.proto.generated.DeleteConfigRequest;
import org.jalrenor.access.proto.generated.DeleteConfigsRequest;
import org.jalrenor.access.proto.generated.GetConfigByPatternRequest;
import org.jalrenor.access.proto.generated.GetConfigByPatternResponse;
import org.jalrenor.access.proto.generated.GetConfigRequest;
import org.jalrenor.access.proto.generated.OnConfigAffectedRequest;
import org.jalrenor.access.proto.generated.PlatformConfigResourceGrpc;
import org.jalrenor.access.proto.generated.SetConfigsRequest;
import org.jalrenor.access.server.service.jfconfig.client.grpc.JFConfigGrpcClient;

@SuppressWarnings("squid:S107")
public class ConfigClient {
    private final JFConfigGrpcClient jfConfigGrpcClient;
    private final Function<ManagedChannel, PlatformConfigResourceGrpc.PlatformConfigResourceBlockingStub>
            newBlockingStub = PlatformConfigResourceGrpc::newBlockingStub;
    /**
     * Holds only the observer from the latest listenForKeys call. Close cancels every observer created.
     */
    private AffectedConfigStreamObserver responseObserver;
    /**
     * Grows by one on each listenForKeys call and is emptied only by close.
     */
    private final List<AffectedConfigStreamObserver> responseObservers = new ArrayList<>();
    /**
     * Operation names passed to withRetry to tell the calls apart.
     */
    private static final String GET_CONFIG = "GET_CONFIG";
    private static final String SET_CONFIG = "SET_CONFIG";
    private static final String SET_CONFIGS = "SET_CONFIGS";
    private static final String DELETE_CONFIG = "DELETE_CONFIG";
    private static final String DELETE_CONFIGS = "DELETE_CONFIGS";
    private static final String GET_CONFIG_BY_PATTERN = "GET_CONFIG_BY_PATTERN";
    private static final String GET_CONFIG_BY_PATTERN_STREAM = "GET_CONFIG_BY_PATTERN_STREAM";

    public ConfigClient(JFConfigGrpcClient jfConfigGrpcClient) {
        this.jfConfigGrpcClient = jfConfigGrpcClient;
    }

    /**
     * Listen to changes in config keys (push notifications).
     * @param relevantKeys     set of config keys that could be affected.
     * @param handler          entry point for affected config keys callback
     */
    public void listenForKeys(@Nonnull Set<String> relevantKeys,
                              Consumer<AffectedConfigsResponse> handler) {
        // Each call opens a further subscription. Earlier ones stay open until close.
        onConfigAffected(relevantKeys, handler);
    }

    /**
     * Subscribes to changes of the given config keys, with a stream observer that handles
     * keep-alive and re-subscription.
     */
    private void onConfigAffected(Set<String> relevantKeys, Consumer<AffectedConfigsResponse> handler) {
        // The observer gets its own async stub supplier, separate from the stub used for the first
        // call below. The observer is built before the call because the call needs it as its
        // response target.
        responseObserver = new AffectedConfigStreamObserver(handler, relevantKeys,
                jfConfigGrpcClient.createAsyncStub(PlatformConfigResourceGrpc::newStub), 15000, 5000);
        // Registered before the call starts, so close can reach it even if the call has not yet
        // begun.
        responseObservers.add(responseObserver);

        // withWaitForReady makes the call wait for the channel instead of failing at once, and the
        // one-day deadline bounds how long a single stream can stay open.
        jfConfigGrpcClient.createAsyncStub(PlatformConfigResourceGrpc::newStub)
                .get()
                .withWaitForReady()
                .withDeadlineAfter(1, TimeUnit.DAYS)
                .onConfigAffected(OnConfigAffectedRequest.newBuilder().addAllRelevantKeys(relevantKeys).build(), responseObserver);
    }

    /*
     * Get a specified configuration by the key.
     */
    public Optional<ConfigModel> getConfig(String key) {
        // The withRetry result is returned as is, so an empty Optional here also covers a failed
        // call.
        return jfConfigGrpcClient.withRetry(
                newBlockingStub,
                stub -> stub.getConfig(GetConfigRequest.newBuilder().setConfigKey(key).build()),
                GET_CONFIG);
    }

    /*
     * Get all the configurations that match the received pattern.
     */
    public List<ConfigModel> getConfigByPattern(String pattern) {
        Optional<GetConfigByPatternResponse> response = jfConfigGrpcClient.withRetry(
                newBlockingStub,
                stub -> stub.getConfigByPattern(GetConfigByPatternRequest.newBuilder().setKeyPattern(pattern).build()),
                GET_CONFIG_BY_PATTERN);
        // Both branches give lists the caller cannot change: protobuf repeated-field getters and
        // List.of() are unmodifiable.
        return response.map(GetConfigByPatternResponse::getConfigsList).orElse(List.of());
    }

    /*
     * Get all the configurations that match the received pattern, read from a stream.
     */
    public List<ConfigModel> getConfigByPatternStream(String pattern) {
        List<ConfigModel> responseList = new ArrayList<>();
        // Only the call that returns the iterator runs inside withRetry. The messages are read
        // afterwards, so a stream error during reading surfaces from forEachRemaining to the
        // caller.
        Optional<Iterator<ConfigModel>> response = jfConfigGrpcClient.withRetry(
                newBlockingStub,
                stub -> stub.getConfigByPatternStream(GetConfigByPatternRequest.newBuilder().setKeyPattern(pattern).build()),
                GET_CONFIG_BY_PATTERN_STREAM);
        response.ifPresent(configModelIterator -> configModelIterator.forEachRemaining(responseList::add));
        // Returns a modifiable ArrayList, which is empty when withRetry gave no iterator.
        return responseList;
    }

    /*
     * Set configuration. Config will be overwritten, if exists.
     */
    public void setConfig(ConfigModel configModel) {
        // The Optional from withRetry is dropped, so an empty result does not reach the caller.
        jfConfigGrpcClient.withRetry(newBlockingStub, stub -> stub.setConfig(configModel), SET_CONFIG);
    }

    /*
     * Set configurations. Configs will be overwritten, if exist.
     */
    public void setConfigs(List<ConfigModel> configModels) {
        // All models travel in one request. An empty list sends a request with no configs.
        jfConfigGrpcClient.withRetry(
                newBlockingStub,
                stub -> stub.setConfigs(SetConfigsRequest.newBuilder().addAllConfigs(configModels).build()),
                SET_CONFIGS);
    }

    /*
     * Delete configuration.
     */
    public void deleteConfig(String key) {
        jfConfigGrpcClient.withRetry(
                newBlockingStub,
                stub -> stub.deleteConfig(DeleteConfigRequest.newBuilder().setConfigKey(key).build()),
                DELETE_CONFIG);
    }

    /*
     * Delete configurations.
     */
    public void deleteConfigs(Collection<String> keys) {
        // Every key goes into one request. Duplicate keys are passed through as given.
        jfConfigGrpcClient.withRetry(
                newBlockingStub,
                stub -> stub.deleteConfigs(DeleteConfigsRequest.newBuilder().addAllConfigKey(keys).build()),
                DELETE_CONFIGS);
    }

    public void close() {
        // The guard is true once any subscription has been made. A second close after one
        // listenForKeys call passes the guard but loops over an already emptied list, so nothing
        // is cancelled twice.
        if (responseObserver != null) {
            for (AffectedConfigStreamObserver observer : responseObservers) {
                observer.close();
            }
            responseObservers.clear();
        }
    }
}
