/*
 * Immutable value, made so by Lombok's @Value, holding a status code, a base URL and an optional
 * body, usable as either a sync or a federation response.
 */
package org.jalrenor.access.server.service.communication;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Value;

import org.jalrenor.access.server.service.communication.federation.FederationResponse;
import org.jalrenor.app.server.service.communication.sync.SyncResponse;

@Value
@AllArgsConstructor
public class RestResponse implements SyncResponse, FederationResponse {
    int statusCode;
    String baseUrl;
    @Nullable String body;

    /**
     * For replies without a body: it delegates to the all-args constructor with body set to null.
     */
    public RestResponse(int statusCode, String baseUrl) {
        this(statusCode, baseUrl, null);
    }
}
