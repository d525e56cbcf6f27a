/*
 * Checks every incoming call's authorization header before the service runs, in a fixed order: the
 * bearer prefix, then token verification with this server's id as audience, then the internal-sync
 * scope. The first failed check closes the call as UNAUTHENTICATED with the reason. NodeGrpcServer
 * builds one of these and wraps HaSyncResourceService with it.
 */
package org.jalrenor.access.server.rpc;

import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.rpc.Configuration;
import org.jalrenor.access.common.token.TokenVerifyResult;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.service.auth.AuthenticationService;

/**
 * Lets in only calls of another node of this cluster: a bearer token for this server's id with the
 * internal-sync scope (as the nodes' AdminTokenInterceptor sends).
 */
@Slf4j
public class InternalSyncAuthInterceptor implements ServerInterceptor {

    static final String INTERNAL_SYNC_SCOPE = "internal-sync";
    private static final String BEARER = "Bearer ";

    private final AuthenticationService authenticationService;
    private final AccessNodeIdProvider accessNodeIdProvider;

    public InternalSyncAuthInterceptor(AuthenticationService authenticationService, AccessNodeIdProvider accessNodeIdProvider) {
        this.authenticationService = authenticationService;
        this.accessNodeIdProvider = accessNodeIdProvider;
    }

    @Override
    public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call, Metadata headers, ServerCallHandler<Q, R> next) {
        String authorization = headers.get(Configuration.JF_TOKEN_AUTHORIZATION_KEY);
        // The prefix match is case-sensitive and includes the space. A header of "bearer x", or
        // "Bearer" with nothing after it, is refused.
        if (authorization == null || !authorization.startsWith(BEARER)) {
            return deny(call, "No bearer token");
        }
        // Everything after the prefix is passed as the token, with this node's access server id as
        // the audience service id.
        TokenVerifyResult result = authenticationService.verifyToken(authorization.substring(BEARER.length()),
                accessNodeIdProvider.getAccessServerId());
        if (!result.isSuccessful()) {
            return deny(call, "Invalid token: " + result.getReason());
        }
        if (!result.getAccessToken().getScope().contains(INTERNAL_SYNC_SCOPE)) {
            return deny(call, "The token lacks the " + INTERNAL_SYNC_SCOPE + " scope");
        }
        return next.startCall(call, headers);
    }

    private static <Q, R> ServerCall.Listener<Q> deny(ServerCall<Q, R> call, String reason) {
        log.debug("Refused the call {}: {}", call.getMethodDescriptor().getFullMethodName(), reason);
        // The call is closed here, and the returned listener's default methods ignore every event.
        // Since next.startCall is never reached, the service method does not run.
        call.close(Status.UNAUTHENTICATED.withDescription(reason), new Metadata());
        return new ServerCall.Listener<>() {
        };
    }
}
