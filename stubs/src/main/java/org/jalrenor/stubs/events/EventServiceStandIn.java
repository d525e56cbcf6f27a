package org.jalrenor.stubs.events;

import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jalrenor.event.client.grpc.EventResourceGrpc;
import org.jalrenor.event.client.grpc.PostEventRequest;
import org.jalrenor.event.client.grpc.PostEventResponse;

/**
 * Stands in for the platform event service behind the router: keeps the events posted to it for the test to read.
 */
public class EventServiceStandIn extends EventResourceGrpc.EventResourceImplBase implements AutoCloseable {

    private final Server server;
    private final BlockingQueue<PostEventRequest> posted = new LinkedBlockingQueue<>();

    public EventServiceStandIn(int port) throws IOException {
        this.server = ServerBuilder.forPort(port).addService(this).build().start();
    }

    /** The next event posted within the time given, or null. */
    public PostEventRequest next(long seconds) throws InterruptedException {
        return posted.poll(seconds, TimeUnit.SECONDS);
    }

    @Override
    public void postEvent(PostEventRequest request, StreamObserver<PostEventResponse> observer) {
        posted.add(request);
        observer.onNext(PostEventResponse.getDefaultInstance());
        observer.onCompleted();
    }

    @Override
    public void close() {
        server.shutdownNow();
    }
}
