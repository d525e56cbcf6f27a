/*
 * Holds the claims of an access token as an immutable value and converts it to and from JSON
 * through one shared JsonUtils instance. The builder creates new payloads, and buildFrom starts an
 * edited copy of any existing payload.
 */
package org.jalrenor.access.server.model;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.service.entity.BuilderUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;

@Value
@Builder(builderClassName = "Builder", toBuilder = true)
@AllArgsConstructor(access = lombok.AccessLevel.PACKAGE, onConstructor_ = @ConstructorProperties({"kid", "tokenId", "subject", "scope", "audience", "extension", "version", "expiry", "issuer", "issuedAt"}))
@GenerateDiffFunction
public class TokenPayloadImpl implements TokenPayload {
    static final JsonUtils jsonUtils = JsonUtils.getInstance();

    String kid;
    String tokenId;
    String subject;
    String scope;
    String audience;
    String extension;
    String version;
    Long expiry;
    String issuer;
    Long issuedAt;

    @Override
    public String toJsonString() {
        return jsonUtils.valueToString(this);
    }

    public static TokenPayloadImpl fromString(String payload) {
        return jsonUtils.readValue(payload, TokenPayloadImpl.class);
    }

    @Nonnull
    public static Builder buildFrom(@Nullable TokenPayload payload) {
        // A null payload gives an empty builder instead of failing.
        if (payload == null) {
            return builder();
        }
        // Edits made through toBuilder produce a new instance and leave the passed payload
        // unchanged.
        return BuilderUtils.castTo(payload, TokenPayloadImpl.class).toBuilder();
    }

}
