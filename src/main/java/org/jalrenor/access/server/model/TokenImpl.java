/*
 * Holds a stored token as an immutable value. Jackson creates it through the private all-field
 * constructor marked @JsonCreator, while code creates it through the nested Builder. buildFrom
 * turns any Token into such a builder for edited copies.
 */
package org.jalrenor.access.server.model;

import com.fasterxml.jackson.annotation.JsonCreator;

import jakarta.annotation.Nonnull;

import lombok.AllArgsConstructor;
import lombok.ToString;
import lombok.Value;

import org.jalrenor.access.server.service.entity.BuilderUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;

@Value
@lombok.Builder(toBuilder = true, builderClassName = "Builder")
@AllArgsConstructor(access = lombok.AccessLevel.PRIVATE, onConstructor_ = @JsonCreator)
@GenerateDiffFunction
public class TokenImpl implements Token {
    @Auditable(includeData = true)
    String id;
    @Auditable(includeData = true)
    String subject;
    @Auditable(includeData = true)
    String owner;
    long created;
    @Auditable(includeData = true)
    long expirationTime;
    /**
     * The refresh token and the hashed reference are kept out of toString so they are not logged.
     */
    @ToString.Exclude
    String refreshToken;
    @Auditable(includeData = true)
    String scope;
    @Auditable(includeData = true)
    String username;
    @Auditable(includeData = true)
    String type;
    @Auditable(includeData = true)
    String description;
    @ToString.Exclude
    String hashedReference;
    @Auditable(includeData = true)
    String projectKey;
    long lastUsed;
    /**
     * Typed as the concrete payload class; the generated getter still satisfies Token.getPayload
     * through a covariant return type.
     */
    TokenPayloadImpl payload;
    boolean persistent;

    @Nonnull
    public static Builder buildFrom(@Nonnull Token token) {
        // Gets a TokenImpl from the given token through BuilderUtils.castTo and copies its fields
        // into a new builder, so a changed copy can be built from it.
        return BuilderUtils.castTo(token, TokenImpl.class).toBuilder();
    }
}
