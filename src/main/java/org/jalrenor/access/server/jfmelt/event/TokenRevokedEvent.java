package org.jalrenor.access.server.jfmelt.event;

import jakarta.annotation.Nonnull;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;

import org.jalrenor.access.server.jfmelt.JFMeltEvent;
import org.jalrenor.access.server.model.Token;

/**
 * Type-safe JF-MELT event emitted when an access token is revoked. Constructed via {@link #of(Token, RevocationMethod)},
 * which reads the token's id off the {@link Token} model and guards against null tokens at the boundary.
 * <p>
 * Schema: {@code iglu:com.jalrenor/access_token_revoked/jsonschema/1-0-0}
 */
public record TokenRevokedEvent(
        String tokenId,
        Instant revokedAt,
        RevocationMethod method
) implements JFMeltEvent {

    private static final String EVENT_NAME          = "access_token_revoked";
    private static final String SCHEMA_URI          = "iglu:com.jalrenor/access_token_revoked/jsonschema/1-0-0";
    private static final String KEY_TOKEN_ID        = "token_id";
    private static final String KEY_REVOKED_AT      = "revoked_at";
    private static final String KEY_REVOCATION_METHOD = "revocation_method";

    /**
     * Only tokenId and revokedAt are required; a null method is allowed and toPayload leaves its
     * key out.
     */
    public TokenRevokedEvent {
        Objects.requireNonNull(tokenId,   "tokenId");
        Objects.requireNonNull(revokedAt, "revokedAt");
    }

    /**
     * Build an event from a revoked {@link Token}, stamped with the current time.
     */
    public static TokenRevokedEvent of(@Nonnull Token token, @Nonnull RevocationMethod method) {
        Objects.requireNonNull(token, "token");
        // Checked here so that a token without an id fails with the name token.id, not later in
        // the constructor as tokenId.
        Objects.requireNonNull(token.getId(), "token.id");
        return new TokenRevokedEvent(token.getId(), Instant.now(), method);
    }

    @Override
    public String eventName() {
        return EVENT_NAME;
    }

    @Override
    public String schemaUri() {
        return SCHEMA_URI;
    }

    @Override
    public Map<String, Object> toPayload() {
        // The revocation method is optional; omit the key when it is not set.
        if (method == null) {
            // Map.of throws NullPointerException on a null value, so an absent method needs its
            // own branch instead of passing null.
            return Map.of(KEY_TOKEN_ID, tokenId, KEY_REVOKED_AT, revokedAt.toString());
        }
        return Map.of(
                KEY_TOKEN_ID,         tokenId,
                KEY_REVOKED_AT,       revokedAt.toString(),
                KEY_REVOCATION_METHOD, method.value()
        );
    }
}
