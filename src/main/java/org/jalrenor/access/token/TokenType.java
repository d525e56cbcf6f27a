package org.jalrenor.access.token;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Stored token types, and the checks that classify a token by its subject, issuer and scopes.
 */
public enum TokenType {
    GENERIC("generic"),
    SESSION("session");

    private static final String SERVICE_ID = "[a-zA-Z0-9_\\-]+@([a-zA-Z0-9_\\-]+|\\*)";
    /**
     * A service id, optionally naming one of its nodes: "jfrt@01abc" or "jfrt@01abc/nodes/node1".
     */
    private static final Pattern SERVICE_SUBJECT = Pattern.compile("^" + SERVICE_ID + "(/nodes/[a-zA-Z0-9_\\-]+)?$");
    private static final Pattern SERVICE_ADMIN_SCOPE = Pattern.compile("^" + SERVICE_ID + ":admin$");
    private static final String FRONTEND_SERVICE_TYPE = "jffe";
    private static final String USER_PERMISSIONS_SCOPE = "applied-permissions/user";
    private static final String ADMIN_PERMISSIONS_SCOPE = "applied-permissions/admin";
    private static final String INTERNAL_MC_SCOPE_PREFIX = "internal:mc:";
    private static final String INTERNAL_CONNECT_SCOPE_PREFIX = "internal:agent:";

    private final String value;

    TokenType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The type stored under the given value, or null when there is none.
     */
    public static TokenType getEnum(String value) {
        return Arrays.stream(values()).filter(type -> type.value.equals(value)).findFirst().orElse(null);
    }

    public static boolean isServiceToken(String subject) {
        return subject != null && SERVICE_SUBJECT.matcher(subject).matches();
    }

    /**
     * A service subject holding an admin scope; the scopes are separated by spaces.
     */
    public static boolean isServiceAdminToken(String subject, String scopes) {
        return isServiceToken(subject) && splitScopes(scopes).stream().anyMatch(TokenType::isAdminScope);
    }

    /**
     * A token the frontend service issued on behalf of a user: frontend issuer, user scope.
     */
    public static boolean isFrontendImpersonationToken(String issuer, Collection<String> scopes) {
        return issuer != null && issuer.startsWith(FRONTEND_SERVICE_TYPE + "@") && scopes != null
                && scopes.contains(USER_PERMISSIONS_SCOPE);
    }

    public static boolean isFrontendImpersonationToken(String issuer, String scopes) {
        return isFrontendImpersonationToken(issuer, splitScopes(scopes));
    }

    /**
     * "applied-permissions/admin", a service id followed by ":admin", or "admin".
     */
    public static boolean isAdminScope(String scope) {
        return ADMIN_PERMISSIONS_SCOPE.equals(scope) || "admin".equals(scope)
                || (scope != null && SERVICE_ADMIN_SCOPE.matcher(scope).matches());
    }

    public static boolean isInternalMcToken(String scope) {
        return scope != null && scope.startsWith(INTERNAL_MC_SCOPE_PREFIX);
    }

    /**
     * The scope of the connect service's token (see the connect-agent service trust).
     */
    public static boolean isInternalConnectToken(String scope) {
        return scope != null && scope.startsWith(INTERNAL_CONNECT_SCOPE_PREFIX);
    }

    public static boolean isInternalMcOrAdminScope(String scope) {
        return isInternalMcToken(scope) || isAdminScope(scope);
    }

    private static Collection<String> splitScopes(String scopes) {
        return StringUtils.isBlank(scopes) ? List.of() : Arrays.asList(StringUtils.split(scopes));
    }
}
