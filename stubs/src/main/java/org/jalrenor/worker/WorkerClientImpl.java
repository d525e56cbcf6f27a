// Stand-in for the platform worker client: asks the worker service at the configured gRPC target
// which workers an event has, keeps those whose filter passes, runs them with the event data as
// JSON and reads their answers as the request's response type.
package org.jalrenor.worker;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.jalrenor.common.grpc.HeadersClientInterceptor;
import org.jalrenor.worker.grpc.ExecuteRequest;
import org.jalrenor.worker.grpc.ExecuteResponse;
import org.jalrenor.worker.grpc.ListWorkersRequest;
import org.jalrenor.worker.grpc.WorkerInfo;
import org.jalrenor.worker.grpc.WorkerResourceGrpc;
import org.jalrenor.worker.models.WorkerClientActionStatus;
import org.jalrenor.worker.models.WorkerClientExecutionAction;
import org.jalrenor.worker.models.WorkerClientExecutionRequest;
import org.jalrenor.worker.models.WorkerClientExecutionResponse;

public class WorkerClientImpl implements WorkerClient {
    private static final ObjectMapper MAPPER = new ObjectMapper().findAndRegisterModules()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final WorkerClientConfig config;
    private final ManagedChannel channel;

    public WorkerClientImpl(WorkerClientConfig config) {
        this.config = config;
        this.channel = ManagedChannelBuilder.forTarget(config.getGrpcTarget()).usePlaintext()
                .intercept(HeadersClientInterceptor.platform(config.createTokenProvider()::getToken, config.getTenantId(), config.getHeaderInjector())).build();
    }

    @Override
    public <F, E, R> Optional<WorkerClientExecutionResponse<R>> execute(WorkerClientExecutionRequest<F, E, R> request) {
        WorkerResourceGrpc.WorkerResourceBlockingStub stub = WorkerResourceGrpc.newBlockingStub(channel)
                .withDeadlineAfter(config.getTimeoutSeconds(), TimeUnit.SECONDS);
        List<String> workers = stub.listWorkers(ListWorkersRequest.newBuilder().setEventType(request.getEventType()).build())
                .getWorkersList().stream()
                .filter(worker -> passesFilter(worker, request))
                .map(WorkerInfo::getKey)
                .toList();
        if (workers.isEmpty()) {
            return Optional.empty();
        }
        ExecuteResponse response = stub.execute(ExecuteRequest.newBuilder()
                .setExecutionId(request.getId() != null ? request.getId() : UUID.randomUUID().toString())
                .setEventType(request.getEventType())
                .setApplication(config.getApplicationName())
                .addAllWorkerKeys(workers)
                .setData(write(request.getEventData()))
                .putAllHeaders(request.getHeaders() == null ? Map.of() : request.getHeaders())
                .build());
        List<WorkerClientExecutionAction<R>> executed = response.getExecutedList().stream()
                .map(action -> new WorkerClientExecutionAction<>(WorkerClientActionStatus.valueOf(action.getStatus()), action.getMessage(),
                        action.getResponse().isEmpty() ? null : read(action.getResponse(), request.getResponseClass())))
                .toList();
        return Optional.of(new WorkerClientExecutionResponse<>(response.getExecutionId(), executed));
    }

    @Override
    public void close() {
        channel.shutdown();
    }

    private static <F, E, R> boolean passesFilter(WorkerInfo worker, WorkerClientExecutionRequest<F, E, R> request) {
        if (request.getFilterStrategy() == null || request.getFilterType() == null || worker.getFilter().isEmpty()) {
            return true;
        }
        return request.getFilterStrategy().shouldRun(read(worker.getFilter(), request.getFilterType()), request.getEventData());
    }

    private static String write(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot write worker event data: " + e.getMessage(), e);
        }
    }

    private static <T> T read(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Cannot read worker answer as " + type.getSimpleName() + ": " + e.getMessage(), e);
        }
    }
}
