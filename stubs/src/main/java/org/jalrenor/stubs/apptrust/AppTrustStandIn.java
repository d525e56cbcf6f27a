package org.jalrenor.stubs.apptrust;

import com.jalrenor.apptrust.entity.audit.ActivityLogResourceGrpc;
import com.jalrenor.apptrust.entity.audit.Audit;
import com.jalrenor.apptrust.entity.audit.AuditRequest;
import com.jalrenor.apptrust.entity.audit.AuditResponse;

import io.grpc.BindableService;
import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.grpc.stub.StreamObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the AppTrust service's activity-log API: records every audit entry it receives together with the
 * bearer token it came with.
 */
public class AppTrustStandIn {

    private static final Metadata.Key<String> AUTHORIZATION = Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);
    private static final Context.Key<String> CALLER = Context.key("authorization");

    public final List<Received> received = new CopyOnWriteArrayList<>();

    public record Received(String authorization, Audit audit) {
    }

    /** The gRPC service, reached through the router ({@link RouterPortServer}). */
    public ServerServiceDefinition service() {
        BindableService activityLog = new ActivityLogResourceGrpc.ActivityLogResourceImplBase() {
            @Override
            public void addActivityLog(AuditRequest request, StreamObserver<AuditResponse> out) {
                request.getAuditLogsList().forEach(audit -> received.add(new Received(CALLER.get(), audit)));
                out.onNext(AuditResponse.getDefaultInstance());
                out.onCompleted();
            }
        };
        ServerInterceptor withCaller = new ServerInterceptor() {
            @Override
            public <Q, R> io.grpc.ServerCall.Listener<Q> interceptCall(io.grpc.ServerCall<Q, R> call, Metadata headers,
                                                                       io.grpc.ServerCallHandler<Q, R> next) {
                return Contexts.interceptCall(Context.current().withValue(CALLER, headers.get(AUTHORIZATION)), call, headers, next);
            }
        };
        return ServerInterceptors.intercept(activityLog, withCaller);
    }
}
