// Stand-in for the platform-federation client: waits for the platform-federation service behind
// the router (GET http://localhost:<router port>/platform-federation/api/v1/system/readiness,
// with the service, node, tenant and trace headers), retrying with growing delays.
package com.jalrenor.platformfederation.client;

import com.jalrenor.platformfederation.client.options.ReadinessOptions;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class PlatformFederationClient {
    private static final long FIRST_DELAY_MILLIS = 500;

    private final PlatformFederationClientBuilder settings;
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    PlatformFederationClient(PlatformFederationClientBuilder settings) {
        this.settings = settings;
    }

    public static PlatformFederationClientBuilder builder() {
        return new PlatformFederationClientBuilder();
    }

    public boolean isReady(ReadinessOptions options) {
        long deadline = System.currentTimeMillis() + options.getTimeout().toMillis();
        long delay = FIRST_DELAY_MILLIS;
        for (int attempt = 1; attempt <= Math.max(1, options.getMaxRetryAttempts()); attempt++) {
            if (checkReadiness()) {
                return true;
            }
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) {
                break;
            }
            try {
                Thread.sleep(Math.min(delay, remaining));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            delay *= Math.max(1, options.getRetryBackoff());
        }
        return false;
    }

    private boolean checkReadiness() {
        HttpRequest.Builder request = HttpRequest.newBuilder(
                        URI.create("http://localhost:" + settings.routerPort + "/platform-federation/api/v1/system/readiness"))
                .timeout(Duration.ofSeconds(10))
                .header("X-JFrog-Service-Id", settings.serviceIdSupplier.get())
                .header("User-Agent", settings.serviceName);
        if (settings.nodeId != null) {
            request.header("X-JFrog-Node-Id", settings.nodeId);
        }
        String tenant = settings.tenantProvider != null && settings.tenantProvider.isEnabled()
                ? settings.tenantProvider.getTenantId() : settings.singleTenantTechnicalServerName;
        if (StringUtils.isNotBlank(tenant)) {
            request.header("X-JFrog-Tenant-Id", tenant);
        }
        String trace = settings.traceHeaderSupplier == null ? null : settings.traceHeaderSupplier.get();
        if (StringUtils.isNotBlank(trace)) {
            request.header("uber-trace-id", trace);
        }
        try {
            return httpClient.send(request.GET().build(), HttpResponse.BodyHandlers.discarding()).statusCode() == 200;
        } catch (IOException e) {
            log.debug("Platform federation readiness check failed: {}", e.getMessage());
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
