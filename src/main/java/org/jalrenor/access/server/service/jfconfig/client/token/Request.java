package org.jalrenor.access.server.service.jfconfig.client.token;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * Immutable value built only through the builder. Fields left unset stay null, or false for
 * refreshable.
 */
@Value
@Builder
public class Request {
    /**
     * The actions that can be applied on the resource.
     */
    List<String> scopes;

    /**
     * Is refreshable, meaning if once it is expired, can be refreshed.
     */
    boolean refreshable;

    /**
     * The service ID that the token was issued by.
     */
    String issuer;

    /**
     * The number of seconds until the token expires.
     */
    Long expiresIn;

    /**
     * The signed access token's (JWT) extension data.
     */
    String extension;

    /**
     * The service ID that the token is intended for.
     */
    List<String> audience;
}
