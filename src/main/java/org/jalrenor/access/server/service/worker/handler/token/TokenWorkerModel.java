package org.jalrenor.access.server.service.worker.handler.token;

import java.util.List;

/**
 * Worker-facing copies of the access token models, sent in worker requests.
 */
public interface TokenWorkerModel {

    /**
     * Response status from a worker for a token creation request.
     */
    enum CreateTokenStatus {
        CREATE_TOKEN_UNSPECIFIED,
        CREATE_TOKEN_PROCEED,
        CREATE_TOKEN_STOP,
        CREATE_TOKEN_WARN
    }

    /**
     * Response status from a worker for a token revocation request.
     */
    enum RevokeTokenStatus {
        REVOKE_TOKEN_UNSPECIFIED,
        REVOKE_TOKEN_PROCEED,
        REVOKE_TOKEN_STOP,
        REVOKE_TOKEN_WARN
    }

    /**
     * This model is meant to mirror the values of the Token model.
     * See org.jalrenor.access.server.model
     */
    record Token(
        String id,
        String subject,
        String owner,
        String scope,
        String audience,
        long expirationTime,
        long created,
        String type,
        String username,
        String description,
        String projectKey
    ) {
        /**
         * Sets only the id. Both times are 0 and every other field is null.
         */
        public Token(final String id) {
            this(id, null, null, null, null, 0L, 0L, null, null, null, null);
        }

        /**
         * Every field is null and both times are 0.
         */
        public Token() {
            this(null);
        }
    }

    /**
     * This model is meant to mirror the values of the TokenSpec model.
     * See org.jalrenor.access.server.service.token.TokenSpec
     */
    record TokenSpec(
        String subject,
        String owner,
        List<String> scope,
        List<String> audience,

        long expiresIn,
        boolean refreshable,

        String extension,
        String description,

        boolean includeReferenceToken
    ) {
        /**
         * Delegates to the subject constructor, so scope and audience are empty lists, not null.
         */
        public TokenSpec() {
            this(null);
        }

        public TokenSpec(final String subject) {
            // List.of() gives immutable empty lists. This differs from the mapper, which leaves a
            // null source list null.
            this(subject, null, List.of(), List.of(), 0L, false, null, null, false);
        }
    }
}
