/*
 * Sends AWS STS GetCallerIdentity requests built from caller-supplied headers and parses the JSON
 * reply into an AwsCallerIdentityResponse. getCallerIdentity picks a region, sets a matching host
 * header and passes the request to triggerRequest. triggerRequest tries a primary endpoint through
 * the proxied communication handler with retries, and falls back to the global endpoint in one
 * case. Timeouts, retry count and proxy use are read from the AWS security configuration on each
 * call. A non-blank STS_URL_KEY value in sysconf replaces the AWS endpoints. Failures reach the
 * caller as BadRequestException.
 */
package org.jalrenor.access.server.service.cloud.aws;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.BadRequestException;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.server.service.communication.ProxiedRestCommunicationHandler;
import org.jalrenor.access.server.service.communication.RestResponse;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.client5.http.RestRequest;
import org.jalrenor.common.ExecutionUtils;
import org.jalrenor.common.JsonUtils;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class AwsClient {
    /**
     * Sysconf key of an STS URL that replaces the AWS endpoints (regional and global), for example a
     * local STS service.
     */
    static final String STS_URL_KEY = "access.aws.sts.url";
    private final InternalConfigurationServicePool configurationServicePool;
    private final InternalAccessHome accessHome;
    private final ProxiedRestCommunicationHandler communicationHandler;
    private final JsonUtils jsonUtils;

    public AwsClient(InternalConfigurationServicePool configurationServicePool,
                     ProxiedRestCommunicationHandler communicationHandler,
                     InternalAccessHome accessHome) {
        this.configurationServicePool = configurationServicePool;
        this.accessHome = accessHome;
        this.communicationHandler = communicationHandler;
        this.jsonUtils = JsonUtils.getInstance();
    }

    /**
     * The caller's headers are copied onto the request unchanged, so whatever they hold is sent to
     * STS as is.
     */
    public AwsCallerIdentityResponse getCallerIdentity(Map<String, String> headers, String region) {
        String effectiveRegion = resolveRegion(headers, region);

        RestRequest.Builder builder =
                RestRequest.get("")
                        .header("Accept", "application/json")
                        .queryParam("Action", "GetCallerIdentity")
                        .queryParam("Version", "2011-06-15")
                        .socketTimeout(configurationServicePool.getInternalConfigurationService().getConfiguration()
                                .getSecurity().getAws().getReadTimeoutMillis_2())
                        .connectTimeout(configurationServicePool.getInternalConfigurationService().getConfiguration()
                                .getSecurity().getAws().getConnectTimeoutMillis_2());

        headers.forEach(builder::header);
        // Set after the copied headers. Region "eu-west-1" gives "sts.eu-west-1.amazonaws.com",
        // and a null region gives "sts.amazonaws.com"; this ignores any configured STS URL.
        builder.header("host", resolveHost(effectiveRegion));

        try {
            RestResponse restResponse = triggerRequest(effectiveRegion, builder.build());
            // A null or blank body throws BadRequestException inside the try, and the
            // RuntimeException branch below wraps it in a second BadRequestException.
            return Optional.ofNullable(restResponse.getBody())
                    .filter(StringUtils::isNotBlank)
                    .map(responseBody -> jsonUtils.readValue(responseBody, AwsCallerIdentityResponse.class))
                    .orElseThrow(() -> new BadRequestException("Unexpected response body"));
        } catch (InterruptedException | ExecutionException | RuntimeException e) {
            // Restores the interrupt flag so code further up can still see that the thread was
            // interrupted.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new BadRequestException(e);
        }
    }

    /**
     * The query parameter wins over the x-amz-region-set header, and a blank value or "*" is
     * skipped in both. For the header "us-east-1, eu-west-1" the first entry "us-east-1" is taken
     * and trimmed. When neither source yields a value the result is null, which selects the global
     * endpoints.
     */
    private String resolveRegion(Map<String, String> headers, String queryParamRegion) {
        return Optional.ofNullable(queryParamRegion)
                .filter(StringUtils::isNotBlank)
                .filter(Predicate.not("*"::equals))
                .or(() -> Optional.ofNullable(headers.get("x-amz-region-set"))
                        .filter(StringUtils::isNotBlank)
                        .filter(Predicate.not("*"::equals))
                        .map(regionSet -> regionSet.split(",")[0]))
                .map(String::trim)
                .orElse(null);
    }

    @Nonnull
    private String resolveHost(String region) {
        String host = Optional.ofNullable(region).filter(StringUtils::isNotBlank)
                .map("sts.%s.amazonaws.com"::formatted).orElse("sts.amazonaws.com");
        log.debug("Adding host `{}`", host);
        return host;
    }

    /**
     * Retry options copy the handler defaults and replace only the retry count. If the primary
     * endpoint fails, including after its retries run out, one fallback sequence is tried with the
     * same request and options.
     */
    private RestResponse triggerRequest(String region, RestRequest request) throws InterruptedException, ExecutionException {
        ExecutionUtils.RetryOptions retryOptions = ExecutionUtils.RetryOptions.fromOther(
                        communicationHandler.getDefaultRetryOptions())
                .numberOfRetries(configurationServicePool.getInternalConfigurationService().getConfiguration()
                        .getSecurity().getAws().getNumberOfRetries())
                .build();

        boolean useProxy = configurationServicePool.getInternalConfigurationService().getConfiguration()
                .getSecurity().getAws().getUseProxy();

        String primaryEndpoint = resolveEndpoint(region);
        String fallbackEndpoint = resolveFallbackEndpoint(region);

        log.debug("Using primary STS endpoint: {}", primaryEndpoint);
        try {
            CompletableFuture<RestResponse> future = ExecutionUtils.retry(
                    communicationHandler.getCallRestOnServerFunction(request, primaryEndpoint, useProxy),
                    retryOptions);
            return future.get();
        } catch (InterruptedException | ExecutionException | RuntimeException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // A null fallback means no second attempt: either no region was given, so the primary
            // is already global, or a configured STS URL is in use.
            if (fallbackEndpoint == null) {
                throw new BadRequestException(e);
            }

            log.debug("Primary endpoint failed; triggering fallback request to: {}", fallbackEndpoint, e);
            CompletableFuture<RestResponse> fallbackFuture = ExecutionUtils.retry(
                    communicationHandler.getCallRestOnServerFunction(request, fallbackEndpoint, useProxy),
                    retryOptions);
            // Failures here propagate as checked exceptions, and getCallerIdentity wraps them in
            // BadRequestException.
            return fallbackFuture.get();
        }
    }

    @Nonnull
    private String resolveEndpoint(String region) {
        return configuredStsUrl().orElseGet(() -> Optional.ofNullable(region).filter(StringUtils::isNotBlank)
                .map("https://sts.%s.amazonaws.com"::formatted).orElse("https://sts.amazonaws.com"));
    }

    private Optional<String> configuredStsUrl() {
        return accessHome.getSysConf().get(STS_URL_KEY).filter(StringUtils::isNotBlank);
    }

    /**
     * Returns the global URL only when a region is set and no STS URL is configured, the one case
     * where primary and fallback differ.
     */
    private String resolveFallbackEndpoint(String region) {
        if (StringUtils.isBlank(region) || configuredStsUrl().isPresent()) {
            return null;
        }
        return "https://sts.amazonaws.com";
    }
}
