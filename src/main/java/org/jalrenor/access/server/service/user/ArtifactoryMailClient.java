/*
 * Sends mail-send requests to Artifactory and reduces the outcome to a boolean. sendEmail passes a
 * fixed endpoint and a parser for the "code" field to postCallResult. postCallResult serializes
 * the request to JSON and builds a POST with timeouts from the project configuration. It runs the
 * call through the communication handler's retry options, then blocks on the result. A response
 * counts as success only when its JSON body has the expected field equal to "OK", ignoring case;
 * transport failures and unparsable bodies both yield false.
 */
package org.jalrenor.access.server.service.user;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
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

@Slf4j
@Service
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class ArtifactoryMailClient {
    private static final JsonUtils JSON_UTILS = JsonUtils.getInstance();
    private final ArtifactoryRestCommunicationHandler artifactoryRestCommunicationHandler;
    private final InternalConfigurationServicePool configurationService;
    private final MultiTenantService multiTenantService;

    public boolean sendEmail(MailMessageRequest mailMsgReq) {
        // Success is judged from the "code" field of the response JSON.
        return postCallResult("/api/send_mail",
                mailMsgReq,
                "Error occurred while sending email via Artifactory",
                new ResponseParser("code"));
    }

    private boolean postCallResult(String endpoint, MailMessageRequest mailMsgReq, String logErrorMessage, ResponseParser parser) {
        String reqBody = JSON_UTILS.valueToString(mailMsgReq);
        // Socket and connect timeouts are re-read from the current configuration on every call, so
        // configuration changes apply without rebuilding the client.
        RestRequest.Builder requestBuilder = RestRequest.post(endpoint)
                .header("Content-Type", "application/json")
                .body(reqBody, StandardCharsets.UTF_8)
                .socketTimeout(configurationService.getInternalConfigurationService().getConfiguration().getProject().getSocketTimeoutMillis())
                .connectTimeout(configurationService.getInternalConfigurationService().getConfiguration().getProject().getConnectTimeoutMillis_2());
        // The tenant header is added only when multi-tenancy is enabled.
        if (multiTenantService.isEnabled()) {
            requestBuilder.header("X-JFrog-Tenant-Id", multiTenantService.getTenantId());
        }
        RestRequest request = requestBuilder
                .build();
        // The request is wrapped in ExecutionUtils.retry using the handler's default retry
        // options, and future.get blocks the calling thread until retries finish.
        CompletableFuture<RestResponse> future = ExecutionUtils.retry(artifactoryRestCommunicationHandler.getCallRestOnServerFunctionWithResponseBody(request), artifactoryRestCommunicationHandler.getDefaultRetryOptions());
        try {
            RestResponse restResponse = future.get();
            return tryParseResponse(restResponse, parser);

        } catch (InterruptedException e) {
            // The interrupt flag is restored before rethrowing, so callers further up can still
            // see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            // Failures after retrying are logged as a warning with only the cause message, and at
            // debug level with the full cause, then reported as false instead of thrown.
            log.warn(logErrorMessage + ". {}", e.getCause().getMessage());
            log.debug(logErrorMessage, e.getCause());
            return false;
        }
    }

    boolean tryParseResponse(RestResponse restResponse, ResponseParser parser) {
        // A null response counts as a failure rather than being parsed.
        if (restResponse == null) {
            return false;
        }
        return parser.parseResponse(restResponse.getBody());
    }

    @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
    private static class ResponseParser{
        private final String key;

        private boolean parseResponse(String body) {
            if (StringUtils.isBlank(body)) {
                log.warn("Unable to parse empty body");
                return false;
            }
            try {
                JsonNode keyNode = JSON_UTILS.readTree(body).get(key);
                // Response.Status.OK.toString() gives the reason phrase "OK", and both sides are
                // lower-cased with Locale.ROOT. For example, {"code":"ok"} returns true,
                // {"code":200} returns false, and a body without "code" returns false.
                return keyNode != null && keyNode.asText().toLowerCase(Locale.ROOT).equals(Response.Status.OK.toString().toLowerCase(Locale.ROOT));
            } catch (JsonParsingException e) {
                log.debug("Error parsing response", e);
                return false;
            }
        }
    }
}
