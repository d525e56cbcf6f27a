/*
 * Classifies tokens with predicates over their subject, type and scopes. isNotInternalTokenFilter
 * passes a token only when it is not a service token and has no scope starting with "internal:".
 * It must also not be a session token and must lack the remember-me scope. isIdentityToken tests
 * for the identity scopes.
 */
package org.jalrenor.access.util;

import com.google.common.base.Strings;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.model.TokenPayload;
import org.jalrenor.access.token.TokenType;

/**
 * Utilities for handling internal tokens.
 */
public class InternalTokensUtils {
    private static final Predicate<Token> isNotServiceToken = token -> !TokenType.isServiceToken(token.getSubject());

    /**
     * A null scope gives an empty list. A scope starting with "HASHED:" is replaced by the
     * payload's scope when the payload has one; otherwise the hashed string itself is split.
     */
    private static List<String> getScopes(Token token) {
        if (token.getScope() == null) {
            return Collections.emptyList();
        }
        String scope = token.getScope();
        if (scope.startsWith("HASHED:") && token.getPayload() != null && token.getPayload().getScope() != null) {
            scope = token.getPayload().getScope();
        }
        return TokenScopeUtils.scopeToList(scope);
    }

    private static final Predicate<Token> isNotInternalScopeToken = token -> getScopes(token).stream()
            .noneMatch(s -> s.toLowerCase().startsWith("internal:"));

    private static final Predicate<Token> isNotSessionToken = token -> {
        // The type comes from token.getType(). If that is unrecognised, it is resolved from the
        // payload extension. A type still unknown counts as not a session token, so the token
        // passes.
        TokenType tokenType = TokenType.getEnum(token.getType());
        if (tokenType == null) {
            TokenPayload curPayload = token.getPayload();
            if (curPayload != null && !Strings.isNullOrEmpty(curPayload.getExtension())) {
                // Resolve the type from the payload extension.
                tokenType = TokenTypeUtils.resolveTokenType(curPayload.getExtension());
            }
        }
        if (tokenType == null) {
            return true;
        }
        return !tokenType.equals(TokenType.SESSION);
    };

    private static final Predicate<Token> isNotRememberMeToken = token -> getScopes(token).stream()
            .noneMatch(scope -> "authentication:remember-me".equals(scope));

    /**
     * Identity tokens carry the applied user permissions scope or the all-groups membership scope.
     */
    public static final Predicate<Token> isIdentityToken = token -> getScopes(token).stream()
            .anyMatch(scope -> "applied-permissions/user".equals(scope) || "member-of-groups:*".equals(scope));

    public static final Predicate<Token> isNotInternalTokenFilter =
            isNotServiceToken
                    .and(isNotInternalScopeToken)
                    .and(isNotSessionToken)
                    .and(isNotRememberMeToken);

    private InternalTokensUtils() {
    }
}
