/*
 * Blocks until the router reports ready, by polling its readiness endpoint through one shared
 * default HTTP client. routerReadinessWithRetries builds a Retryable for the readiness URL and
 * runs it through ExecutionUtils with indefinite retries, so it returns only after a 2xx answer.
 * Retry timing comes from the cluster sync settings, or from a fresh ConfigSyncImpl in
 * multi-tenant mode. Request timeouts likewise come from the project configuration or a fixed 10
 * seconds. close releases the shared client.
 */
package org.jalrenor.access.server.service.communication;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.immutable.ConfigSync;
import org.jalrenor.access.server.config.mapping.ConfigSyncImpl;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServiceImpl;
import org.jalrenor.access.server.service.router.RouterHttpClient;
import org.jalrenor.access.server.service.system.SystemService;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.client5.http.HttpRequest;
import org.jalrenor.client5.http.RestRequest;
import org.jalrenor.common.ExecutionUtils;
import org.jalrenor.common.RetryException;
import org.jalrenor.common.Retryable;
import org.slf4j.event.Level;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class RouterHttpClientImpl implements RouterHttpClient, AutoCloseable {
    private final InternalConfigurationServiceImpl configurationService;
    private final CloseableHttpClient httpClient;
    private final InternalTokenService internalTokenService;
    private final SystemService systemService;
    private final MultiTenantService multiTenantService;

    private String FAILED_LOG = "Router readiness check failed, cannot start Access";


    public RouterHttpClientImpl(InternalConfigurationServiceImpl configurationService, InternalTokenService internalTokenService,
                                SystemService systemService, MultiTenantService multiTenantService) {
        this.configurationService = configurationService;
        this.internalTokenService = internalTokenService;
        this.systemService = systemService;
        this.multiTenantService = multiTenantService;
        // The client is created once here and reused by every readiness attempt until close is
        // called.
        this.httpClient = HttpClients.createDefault();
    }

    private void executeOnServerIndefinitely(Retryable retryableFunc) {
        // In multi-tenant mode the configuration service is not read. A new ConfigSyncImpl
        // supplies the timeout, backoff multiplier and maximum delay instead.
        ConfigSync configSync = multiTenantService.isEnabled() ? new ConfigSyncImpl() : configurationService.getConfiguration().getCluster().getSync();
        // With retryIndefinitely set, ExecutionUtils.retry returns only once the Retryable
        // succeeds. FAILED_LOG is handed over as the failure message, with INFO as the log level.
        var retryOptions = ExecutionUtils.RetryOptions.builder()
                .timeout(configSync.getTimeoutMillis())
                .exponentialBackoffMultiplier(configSync.getExponentialBackoffMultiplier())
                .backoffMaxDelay(configSync.getBackoffMaxDelayMillis())
                .retryIndefinitely(true)
                .bulkExceptionReportSize(30)
                .reportDelayMillis(1000L)
                .failedLog(FAILED_LOG)
                .logLevel(Level.INFO)
                .build();
        ExecutionUtils.retry(retryableFunc, retryOptions);

    }

    @Override
    @SneakyThrows
    public void routerReadinessWithRetries(String routerUrl) {
        // The readiness path is appended directly to routerUrl as given.
        Retryable<Boolean> checkReadiness = getReadinessRetryable(routerUrl + "/router/api/v1/system/readiness");
        executeOnServerIndefinitely(checkReadiness);
        log.debug("Router readiness check done successfully");
    }

    private Retryable<Boolean> getReadinessRetryable(String readinessEndpoint) {
        return () -> {
            // The request, and with it the timeouts, is rebuilt on every attempt, so configuration
            // values are re-read each time. In multi-tenant mode both timeouts are fixed at 10000
            // ms.
            RestRequest request =
                    RestRequest.get(readinessEndpoint)
                            .socketTimeout(multiTenantService.isEnabled() ? 10000 : configurationService.getConfiguration().getProject().getSocketTimeoutMillis())
                            .connectTimeout(multiTenantService.isEnabled() ? 10000 : configurationService.getConfiguration().getProject().getConnectTimeoutMillis_2())
                            .build();

            ClassicHttpRequest httpRequest = HttpRequest.fromRestRequest(request, readinessEndpoint, RequestConfig.DEFAULT);
            try (CloseableHttpResponse response = httpClient.execute(httpRequest)) {
                var statusCode = response.getCode();
                log.debug("router readiness status is: " + statusCode);
                // Spring's HttpStatus.valueOf throws for codes it does not know. That exception,
                // like the IllegalStateException for a non-2xx code, is caught below.
                if (!HttpStatus.valueOf(statusCode).is2xxSuccessful()) {
                    throw new IllegalStateException("Router readiness failed with status " + statusCode);
                }
                return true;
            } catch (Exception e) {
                log.debug("An error occurred while sending request to check router readiness: ", e);
                throw new RetryException("Router readiness on URL " + readinessEndpoint + " failed with error: " + e.getMessage(), e);
            }
        };
    }

    @Override
    public void close() throws Exception {
        log.debug("closing router http client");
        httpClient.close();
    }
}
