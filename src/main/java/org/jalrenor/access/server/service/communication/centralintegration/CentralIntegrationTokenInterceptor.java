/*
 * Adds a bearer authorization header to every outgoing gRPC call made through this interceptor,
 * and resolves the token each time a call starts. A non-blank TEST_CENTRAL_AUTH_TOKEN environment
 * variable takes priority. Otherwise the entitlement service supplies the token. If that token is
 * blank, the call is aborted with IllegalStateException before anything is sent.
 */
package org.jalrenor.access.server.service.communication.centralintegration;

import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.rpc.Configuration;
import org.jalrenor.access.server.service.entitlements.EntitlementService;

@Slf4j
public class CentralIntegrationTokenInterceptor implements ClientInterceptor {

    public static final String TEST_CENTRAL_AUTH_TOKEN = "TEST_CENTRAL_AUTH_TOKEN";
    private final EntitlementService entitlementService;

    public CentralIntegrationTokenInterceptor(EntitlementService entitlementService) {
        this.entitlementService = entitlementService;
    }

    @Override
    public <T, R> ClientCall<T, R> interceptCall(MethodDescriptor<T, R> method, CallOptions callOptions, Channel next) {

        // Each call gets its own wrapper, so the token is looked up again for every call and is
        // never cached here.
        return new ForwardingClientCall.SimpleForwardingClientCall<>(next.newCall(method, callOptions)) {
            @Override
            public void start(Listener<R> responseListener, Metadata headers) {
                // Add the central-auth-token to the headers
                headers.put(Configuration.JF_TOKEN_AUTHORIZATION_KEY, "Bearer " + getCentralAuthToken());
                // The header is added before delegating because the headers are handed to the
                // underlying call when it starts.
                super.start(responseListener, headers);
            }

        };
    }

    private String getCentralAuthToken() {

        String testCentralAuthToken = System.getenv(TEST_CENTRAL_AUTH_TOKEN);
        if (isNotBlank(testCentralAuthToken)) {
            return testCentralAuthToken;
        }

        String centralAuthToken = entitlementService.getCentralAuthToken();
        // Null and whitespace-only tokens both count as unset. The exception propagates out of
        // start, so the call never begins.
        if (isBlank(centralAuthToken)) {
            log.error("Central auth token is not set. Cannot make a call to Central Integration.");
            throw new IllegalStateException("Central auth token is not set.");
        }
        return centralAuthToken;
    }
}
