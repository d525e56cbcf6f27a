/*
 * Fetches single configuration values from a remote server over REST, one GET endpoint per public
 * getter. Each getter hands getCallResult (or getCallStatus) an endpoint, a log message and a
 * parser. The request is built with socket and connect timeouts read from the internal
 * configuration and, under multi-tenancy, a tenant header. It runs through the handler's retry
 * options, and the caller blocks for the result. A failure after retries is logged and becomes
 * Optional.empty or status 0, while an interrupt restores the thread flag and throws
 * IllegalStateException.
 */
package org.jalrenor.access.server.service.platform;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import jakarta.annotation.Nonnull;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.service.communication.ArtifactoryRestCommunicationHandler;
import org.jalrenor.access.server.service.communication.RestResponse;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.client5.http.RestRequest;
import org.jalrenor.common.ExecutionUtils;
import org.jalrenor.common.JsonParsingException;
import org.jalrenor.common.JsonUtils;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class ArtifactoryConfigurationClient {

    /**
     * One shared reader, used by both static parser classes to parse response bodies.
     */
    private static final JsonUtils JSON_UTILS = JsonUtils.getInstance();

    private final ArtifactoryRestCommunicationHandler artifactoryRestCommunicationHandler;
    private final InternalConfigurationServicePool configurationService;
    private final MultiTenantService multiTenantService;

    @Nonnull
    public Optional<String> getCustomBaseUrl() {
        return getCallResult("/api/system/configuration/platform/baseUrl", "Error occurred while fetching the custom base URL from Artifactory",
                new ResponseParserImpl<>("base_url", JsonNode::asText));
    }

    @Nonnull
    public Optional<String> getMailUrl() {
        return getCallResult("/api/system/configuration/platform/mail", "Error occurred while fetching the mail URL from Artifactory",
                new MailServerResponseParser());
    }

    @Nonnull
    public Optional<String> getMailUrlOrCustomBaseUrl() {
        // Optional.or runs the supplier lazily, so the base URL endpoint is called only when the
        // mail lookup came back empty; in that case two remote calls are made.
        return getMailUrl().or(() -> {
            log.debug("No artifactory mail URL found");
            return getCustomBaseUrl();
        });
    }

    @Nonnull
    public Optional<Boolean> getSaas() {
        // A present key is mapped through asBoolean rather than rejected, so a value that is not a
        // boolean can come back as false instead of empty.
        return getCallResult("/api/system/configuration/platform/saas", "Error occurred while fetching saas configuration from Artifactory",
                new ResponseParserImpl<>("saas", JsonNode::asBoolean));
    }

    @Nonnull
    public Optional<String> getOrganizationName() {
        return getCallResult("/api/generalConfig", "Error occurred while fetching organization name from Artifactory.",
                new ResponseParserImpl<>("serverName", JsonNode::asText));
    }

    /**
     * Returns the HTTP status of the call instead of a parsed body; 0 means the call failed after
     * all retries.
     */
    @Nonnull
    public Integer getPasswordSettingsStatus() {
        return getCallStatus("/api/v1/security/passwordSettings", "Error occurred while fetching password settings from Artifactory.");
    }

    /**
     * Builds the request the same way as getCallResult, but the retried function completes with
     * the status code, and no body is read.
     */
    private Integer getCallStatus(String endpoint, String logErrorMessage) {
        RestRequest.Builder requestBuilder = RestRequest.get(endpoint)
                .socketTimeout(configurationService.getInternalConfigurationService()
                        .getConfiguration()
                        .getProject()
                        .getSocketTimeoutMillis())
                .connectTimeout(configurationService.getInternalConfigurationService()
                        .getConfiguration()
                        .getProject()
                        .getConnectTimeoutMillis_2());

        // The tenant header is added only when multi-tenancy is enabled; otherwise the request
        // carries no tenant identity.
        if (multiTenantService.isEnabled()) {
            requestBuilder.header("X-JFrog-Tenant-Id", multiTenantService.getTenantId());
        }
        RestRequest request = requestBuilder.build();
        // The handler's status function is wrapped by the retry helper, so future.get() waits for
        // the retry attempts to finish or give up.
        CompletableFuture<Integer> future = ExecutionUtils.retry(artifactoryRestCommunicationHandler.getCallRestOnServerFunctionStatus(request),
                artifactoryRestCommunicationHandler.getDefaultRetryOptions());
        try {
            return future.get();
        } catch (InterruptedException e) {
            // The interrupt flag is set again before rethrowing, so callers further up can still
            // see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            // The warning carries only the cause's message; the full stack trace is logged at
            // debug level.
            log.warn(logErrorMessage + ". {}", e.getCause().getMessage());
            log.debug(logErrorMessage, e.getCause());
        }
        // Reached only after an ExecutionException. Valid HTTP status codes start at 100, so 0
        // cannot be mistaken for a real response.
        return 0;
    }

    private <T> Optional<T> getCallResult(String endpoint, String logErrorMessage, ResponseParser<T> parser) {
        RestRequest.Builder requestBuilder = RestRequest.get(endpoint)
                .socketTimeout(configurationService.getInternalConfigurationService()
                        .getConfiguration()
                        .getProject()
                        .getSocketTimeoutMillis())
                .connectTimeout(configurationService.getInternalConfigurationService()
                        .getConfiguration()
                        .getProject()
                        .getConnectTimeoutMillis_2());

        if (multiTenantService.isEnabled()) {
            requestBuilder.header("X-JFrog-Tenant-Id", multiTenantService.getTenantId());
        }
        RestRequest request = requestBuilder.build();
        CompletableFuture<RestResponse> future = ExecutionUtils.retry(artifactoryRestCommunicationHandler.getCallRestOnServerFunctionWithResponseBody(request),
                artifactoryRestCommunicationHandler.getDefaultRetryOptions());
        try {
            RestResponse restResponse = future.get();
            // A blank or unparsable body is handled inside the parser, which returns empty instead
            // of throwing.
            return parser.parseResponse(restResponse.getBody());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            log.warn(logErrorMessage + ". {}", e.getCause().getMessage());
            log.debug(logErrorMessage, e.getCause());
        }
        // Reached only after an ExecutionException has been logged.
        return Optional.empty();
    }

    /**
     * Turns a raw response body into an optional value; each getter supplies its own
     * implementation.
     */
    private interface ResponseParser<T> {
        Optional<T> parseResponse(String body);
    }

    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    private static class ResponseParserImpl<T> implements ResponseParser<T> {
        private final String key;
        private final Function<JsonNode, T> mapper;

        @Override
        public Optional<T> parseResponse(String body) {
            if (StringUtils.isBlank(body)) {
                log.warn("Unable to parse empty body");
                return Optional.empty();
            }
            try {
                // get returns null when the field is absent, or when the parsed root is not an
                // object.
                JsonNode keyNode = JSON_UTILS.readTree(body).get(key);
                // ofNullable keeps a missing field as empty without calling mapper.
                return Optional.ofNullable(keyNode).map(mapper);
            } catch (JsonParsingException e) {
                log.warn("Error parsing response", e);
                return Optional.empty();
            }
        }
    }

    /**
     * Binds the whole mail configuration body and returns its URL only when mail is enabled.
     */
    private static class MailServerResponseParser implements ResponseParser<String> {
        @Override
        public Optional<String> parseResponse(String body) {
            if (StringUtils.isBlank(body)) {
                log.warn("Unable to parse empty body");
                return Optional.empty();
            }
            try {
                MailServerResponse response = JSON_UTILS.readValue(body, MailServerResponse.class);
                // A disabled mail server yields empty even when a URL is present, which lets
                // getMailUrlOrCustomBaseUrl fall back to the base URL.
                if (!response.enabled) {
                    return Optional.empty();
                }
                // An enabled server whose URL is absent also yields empty.
                return Optional.ofNullable(response.artifactoryUrl);
            } catch (JsonParsingException e) {
                log.warn("Error parsing response", e);
                return Optional.empty();
            }
        }

    }

    /**
     * Jackson builds this through the private no-arg constructor and sets the annotated fields.
     * Because enabled defaults to false, a body without "enabled" is treated as disabled.
     */
    @NoArgsConstructor(access = AccessLevel.PRIVATE)
    private static class MailServerResponse {
        @JsonProperty("artifactory_url")
        private String artifactoryUrl;
        @JsonProperty("enabled")
        private boolean enabled;
    }

}
