package org.jalrenor.access.server.service.integration.github;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.access.server.service.token.OIDCTokenRequestEntityModel;

/**
 * Utility class for anonymizing token scope information for telemetry purposes.
 *
 * This implementation uses rule-based categorization to classify scopes into broad types
 * (admin, user, groups) without logging actual scope values that may contain sensitive information
 */
public class TokenScopeAnonymizer {

    private TokenScopeAnonymizer() {}

    /**
     * Extracts anonymized scope types from a token request entity model.
     *
     * Stored labels allow evaluation on which scope types are most commonly configured
     * without exposing actual scope values.
     *
     * @param tokenSpec The token request specification containing scope information
     * @return Comma-separated anonymized scope types (e.g., "admin,groups") or null if none apply
     */
    public static String extractAnonymizedScopeTypes(OIDCTokenRequestEntityModel tokenSpec) {
        List<String> scopeTypes = new ArrayList<>();

        // Matching is by substring, so "applied-permissions/groups:a,b" yields only "groups".
        // Output order is fixed as admin, user, groups, username_pattern, groups_pattern.
        // tokenSpec must not be null.
        String scope = tokenSpec.getScope();

        if (scope != null) {
            if (scope.contains("applied-permissions/admin")) {
                scopeTypes.add("admin");
            }
            if (scope.contains("applied-permissions/user")) {
                scopeTypes.add("user");
            }
            if (scope.contains("applied-permissions/groups")) {
                scopeTypes.add("groups");
            }
        }

        // Include pattern information if present
        if (tokenSpec.getUsernamePattern() != null && !tokenSpec.getUsernamePattern().isEmpty()) {
            scopeTypes.add("username_pattern");
        }
        if (tokenSpec.getGroupsPattern() != null && !tokenSpec.getGroupsPattern().isEmpty()) {
            scopeTypes.add("groups_pattern");
        }

        // Returns null rather than an empty string so the caller leaves the label out.
        return scopeTypes.isEmpty() ? null : String.join(",", scopeTypes);
    }
}
