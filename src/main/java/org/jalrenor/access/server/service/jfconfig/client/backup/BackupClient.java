/*
 * Runs backup and migration calls against the JFConfig backup service through the shared gRPC
 * client. Import sends every config model over an asynchronous stub, then waits at most
 * importTimeout seconds on a latch that the response observer releases. Export and the migration
 * check use the blocking stub. All three calls go through withRetry. An empty result becomes a
 * BackupException for import and export, and false for the migration check.
 */
package org.jalrenor.access.server.service.jfconfig.client.backup;

import io.grpc.ManagedChannel;
import io.grpc.stub.StreamObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.server.exception.BackupException;
import org.jalrenor.access.server.service.jfconfig.client.grpc.JFConfigGrpcClient;
import org.jalrenor.access.server.streamobserver.ImportConfigStreamObserver;
import org.jalrenor.jfconfig.proto.generated.ExportConfigRequest;
import org.jalrenor.jfconfig.proto.generated.MigrationDoneRequest;
import org.jalrenor.jfconfig.proto.generated.MigrationDoneResponse;
import org.jalrenor.jfconfig.proto.generated.PlatformConfigBackupResourceGrpc;

@SuppressWarnings("unused")
@Slf4j
/*
 * Client for Jfconfig grpc server, which helps to manage platform configs.
 * Is used to export and import config models, and to check whether the migration is done.
 */
public class BackupClient {
    private final JFConfigGrpcClient jfConfigGrpcClient;
    /**
     * Stub factories are handed to withRetry, which builds each stub from a ManagedChannel.
     */
    private final Function<ManagedChannel, PlatformConfigBackupResourceGrpc.PlatformConfigBackupResourceBlockingStub>
            newBlockingStub = PlatformConfigBackupResourceGrpc::newBlockingStub;
    private final Function<ManagedChannel, PlatformConfigBackupResourceGrpc.PlatformConfigBackupResourceStub>
            newStub = PlatformConfigBackupResourceGrpc::newStub;

    /**
     * Counted in seconds, because the import wait uses TimeUnit.SECONDS.
     */
    private final int importTimeout;

    public BackupClient(JFConfigGrpcClient grpcClient, int importTimeout) {
        this.jfConfigGrpcClient = grpcClient;
        this.importTimeout = importTimeout;
    }

    public void importDataStream(List<ConfigModel> configModels) {
        // The latch has a count of one and is passed to the response observer. The wait below ends
        // only when that observer releases it or the timeout runs out.
        CountDownLatch streamCompletedLatch = new CountDownLatch(1);
        ImportConfigStreamObserver responseObserver = new ImportConfigStreamObserver(streamCompletedLatch);

        // withRetry covers only opening the request stream. The models sent afterwards are not
        // part of the wrapped call.
        StreamObserver<ConfigModel> requestObserver = jfConfigGrpcClient.withRetry(
                        newStub,
                        stub -> stub.importConfigStream(responseObserver),
                        "IMPORT_CONFIG"
                )
                .orElseThrow(() -> new BackupException("Failed to get import config stream observer"));

        // Every model is sent before the stream is half-closed. An empty list sends only the
        // completion.
        configModels.forEach(requestObserver::onNext);
        requestObserver.onCompleted();

        try {
            // Timeout is checked before success. With importTimeout 30, a stream still open after
            // 30 seconds fails here and the observer's result is not read.
            if (!streamCompletedLatch.await(importTimeout, TimeUnit.SECONDS)) {
                log.debug("Import config stream timed out after {} secs", importTimeout);
                throw new BackupException(String.format("Import config stream timed out after %s secs", importTimeout));
            }
            // The observer's outcome is read only after the latch has been released, so it
            // reflects the finished stream.
            if (!responseObserver.isSuccess()) {
                log.debug("Import configs failed", responseObserver.getThrowable());
                throw new BackupException("Import configs failed", responseObserver.getThrowable());
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that await cleared, so callers can still see the
            // interruption after the BackupException.
            Thread.currentThread().interrupt();
            throw new BackupException("Unable to import config", ex);
        }
    }

    public List<ConfigModel> exportDataStream() {
        List<ConfigModel> responseList = new ArrayList<>();
        // An empty result from withRetry becomes a BackupException. Each attempt starts from an
        // empty list, and the list filled by the callback is what gets returned.
        jfConfigGrpcClient.withRetry(
                newBlockingStub,
                stub -> {
                    responseList.clear();
                    stub.exportConfigStream(ExportConfigRequest.getDefaultInstance())
                            .forEachRemaining(responseList::add);
                    return responseList;
                },
                "EXPORT_CONFIG"
        )
                .orElseThrow(() -> new BackupException("Failed to export configs"));
        return responseList;
    }

    public boolean isMigrationDone() {
        Optional<MigrationDoneResponse> response = jfConfigGrpcClient.withRetry(
                newBlockingStub,
                stub -> stub.isMigrationDone(MigrationDoneRequest.getDefaultInstance()),
                "IS_MIGRATION_DONE"
        );
        // An empty result maps to false, so a failed call reads the same as a migration that is
        // not done yet.
        return response.map(MigrationDoneResponse::getMigrationDone).orElse(false);
    }

    /**
     * Kept so JFConfigClient can close every client the same way.
     */
    public void close() {
        /* nothing to close */
    }
}
