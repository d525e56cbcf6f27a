/*
 * Holds one stored token as an immutable value whose required fields are checked on construction,
 * unless the caller goes through newInsecure. Both construction paths end in the fifteen-argument
 * constructor, which applies the checks when asked and stores empty refresh token, username and
 * token type values as null.
 */
package org.jalrenor.access.server.db.entity;

import com.fasterxml.jackson.annotation.JsonCreator;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.common.ArgUtils;
import org.jalrenor.storage.util.DaoUtils;

/**
 * Represent a token in the database.
 */
@Value
@Builder(toBuilder = true)
public class DbToken implements DbEntity {

    String id;

    String subject;

    String owner;

    long created;

    long expiry;

    String refreshToken;

    String scope;

    String username;

    String tokenType;

    String description;

    String payload;

    String hashedReference;

    String projectKey;

    long lastUsed;

    /**
     * Deserialization always goes through this constructor, so a JSON record that breaks the
     * validation rules fails to load instead of yielding a partial token.
     */
    @JsonCreator
    private DbToken(String id, String subject, String owner, long created, long expiry, String refreshToken, String scope, String username, String tokenType,
                    String description, String payload, String hashedReference, String projectKey, long lastUsed) {
        this(id, subject, owner, created, expiry, refreshToken, scope, username, tokenType, true, description, payload, hashedReference, projectKey, lastUsed);
    }

    /**
     * The secure flag decides whether the fields are checked; of the two callers shown, only
     * newInsecure passes false.
     */
    private DbToken(String id, String subject, String owner, long created, long expiry, String refreshToken, String scope, String username, String tokenType, boolean secure,
                    String description, String payload, String hashedReference, String projectKey, long lastUsed) {
        // Checks run before any field is assigned, so a failed check throws and no token is
        // produced.
        if (secure)
                validate(id, subject, owner, created, expiry);
        this.id = id;
        this.subject = subject;
        this.owner = owner;
        this.created = created;
        this.expiry = expiry;
        // Only these three fields are normalised to null; the other strings are stored exactly as
        // given.
        this.refreshToken = DaoUtils.nullIfEmpty(refreshToken);
        this.scope = scope;
        this.username = DaoUtils.nullIfEmpty(username);
        this.tokenType = DaoUtils.nullIfEmpty(tokenType);
        this.description = description;
        this.payload = payload;
        this.hashedReference = hashedReference;
        this.projectKey = projectKey;
        this.lastUsed = lastUsed;
    }

    /**
     * Creation time must be strictly positive while expiry may be zero, so created 0 is rejected
     * but expiry 0 passes.
     */
    private void validate(String id, String subject, String owner, long created, long expirationTime) {
        ArgUtils.requireNonBlank(id, "Token ID is required");
        ArgUtils.requireNonBlank(subject, "Subject is required");
        ArgUtils.requireNonBlank(owner, "Owner is required");
        ArgUtils.requirePositive(created, "Created must be positive");
        ArgUtils.requireNonNegative(expirationTime, "expirationTime must be non-negative");
    }

    /**
     * Builds a token with the same normalisation but without the required-field checks.
     */
    public static DbToken newInsecure(String id, String subject, String owner, long created, long expirationTime, String refreshToken, String scope, String username, String tokenType,
                                      String description, String payload, String hashedReference, String projectKey, long lastUsed) {
        return new DbToken(id, subject, owner, created, expirationTime, refreshToken, scope, username, tokenType, false,
                description, payload, hashedReference, projectKey, lastUsed);
    }

}
