package org.jalrenor.stubs.worker;

import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;

import org.jalrenor.worker.grpc.ExecuteRequest;
import org.jalrenor.worker.grpc.ExecuteResponse;
import org.jalrenor.worker.grpc.ExecutedAction;
import org.jalrenor.worker.grpc.ListWorkersRequest;
import org.jalrenor.worker.grpc.ListWorkersResponse;
import org.jalrenor.worker.grpc.WorkerInfo;
import org.jalrenor.worker.grpc.WorkerResourceGrpc;

/**
 * Stands in for the platform worker service behind the router: one worker for the given event, which answers
 * every run with the JSON set by the test.
 */
public class WorkerServiceStandIn extends WorkerResourceGrpc.WorkerResourceImplBase implements AutoCloseable {

    private final String eventType;
    private final Server server;
    private volatile String answer = "";

    public WorkerServiceStandIn(String eventType) throws IOException {
        this.eventType = eventType;
        this.server = ServerBuilder.forPort(0).addService(this).build().start();
    }

    public int getPort() {
        return server.getPort();
    }

    /** The JSON every run of the worker answers with. */
    public void answer(String json) {
        answer = json;
    }

    @Override
    public void listWorkers(ListWorkersRequest request, StreamObserver<ListWorkersResponse> observer) {
        ListWorkersResponse.Builder response = ListWorkersResponse.newBuilder();
        if (eventType.equals(request.getEventType())) {
            response.addWorkers(WorkerInfo.newBuilder().setKey("test-worker"));
        }
        observer.onNext(response.build());
        observer.onCompleted();
    }

    @Override
    public void execute(ExecuteRequest request, StreamObserver<ExecuteResponse> observer) {
        observer.onNext(ExecuteResponse.newBuilder().setExecutionId(request.getExecutionId())
                .addExecuted(ExecutedAction.newBuilder().setWorkerKey("test-worker").setStatus("SUCCESS").setResponse(answer))
                .build());
        observer.onCompleted();
    }

    @Override
    public void close() {
        server.shutdownNow();
    }
}
