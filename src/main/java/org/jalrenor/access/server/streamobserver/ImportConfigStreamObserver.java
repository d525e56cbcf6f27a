/*
 * Watches a gRPC import-config response stream and records its outcome for a thread waiting on the
 * shared latch. The first response sets success and releases the latch. An error clears success,
 * keeps the throwable and also releases it.
 */
package org.jalrenor.access.server.streamobserver;

import io.grpc.stub.StreamObserver;

import java.util.concurrent.CountDownLatch;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.jfconfig.proto.generated.ImportConfigResponse;

@Slf4j
public class ImportConfigStreamObserver implements StreamObserver<ImportConfigResponse> {

    private final CountDownLatch streamCompletedLatch;
    @Getter
    private boolean isSuccess;
    @Getter
    private Throwable throwable;

    public ImportConfigStreamObserver(CountDownLatch streamCompletedLatch) {
        this.streamCompletedLatch = streamCompletedLatch;
    }

    @Override
    public void onNext(ImportConfigResponse importConfigResponse) {
        log.debug("Received importConfigResponse");
        isSuccess = true;
        streamCompletedLatch.countDown();
    }

    @Override
    public void onError(Throwable throwable) {
        log.debug("Error during importConfigStream", throwable);
        isSuccess = false;
        this.throwable = throwable;
        streamCompletedLatch.countDown();
    }

    @Override
    public void onCompleted() {
        log.debug("Import config data stream completed");
    }
}
