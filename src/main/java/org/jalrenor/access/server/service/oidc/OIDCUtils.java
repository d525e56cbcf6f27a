/*
 * Static checks for OIDC provider configurations and helpers that read project keys from scope
 * strings. Creation validates the name, the issuer URL and the Azure app id rule, while updates
 * only revalidate the issuer URL. Invalid input is reported as IllegalArgumentException.
 */
package org.jalrenor.access.server.service.oidc;

import jakarta.annotation.Nullable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.ScopeContainer;
import org.jalrenor.access.server.model.OIDCConfig;
import org.jalrenor.access.util.TokenScopeUtils;

public final class OIDCUtils {
    private OIDCUtils() {
    }

    /**
     * Accepts names like "my-idp1"; rejects "1idp", "My-idp" and names with underscores or dots.
     */
    private static final Pattern namePattern = Pattern.compile("^[a-z][a-z0-9\\-]*$");

    public static void validateOIDCConfigCreation(OIDCConfig oidcConfig, boolean tlsEnforce) {
        validateName(oidcConfig.name());
        validateSecureURL(oidcConfig.issuerUrl(), tlsEnforce);
        validateAzureAppId(oidcConfig);
    }

    /**
     * An Azure app id is optional, but when set the provider type must be exactly "Azure",
     * compared case-sensitively.
     */
    private static void validateAzureAppId(OIDCConfig oidcConfig) {
        if (StringUtils.isBlank(oidcConfig.azureAppId())){
            return;
        }

        if (!oidcConfig.providerType().equals("Azure")){
            throw new IllegalArgumentException("Azure App Id can only be set for Azure provider type");
        }
    }

    public static void validateOIDCConfigUpdate(OIDCConfig oidcConfig, boolean tlsEnforce) {
        validateSecureURL(oidcConfig.issuerUrl(), tlsEnforce);
    }

    private static void validateName(String name) {
        if (!StringUtils.isBlank(name) && namePattern.matcher(name).matches()) {
            return;
        }
        throw new IllegalArgumentException("Name must start with a lowercase letter and only contain lowercase letters, digits and `-` character. name: "+name);
    }

    /**
     * Any parsable URL passes when tlsEnforce is false; with it, only the https protocol is
     * allowed.
     */
    private static void validateSecureURL(String issuerUrl, boolean tlsEnforce) {
        try {
            URL url = new URL(issuerUrl);
            if (tlsEnforce && !url.getProtocol().equals("https")) {
                throw new IllegalArgumentException("Issuer url is not secure");
            }
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid Issuer URL");
        }
    }

    public static void validateClaims(Map<String, Object> claims) {
        if (claims == null || claims.isEmpty()) {
            throw new IllegalArgumentException("Claims can not be blank");
        }
    }

    /**
     * Returns one project key from the scope or null if none; with several projects, which one is
     * returned does not follow scope order, since it comes from a set.
     */
    @Nullable
    public static String resolveProjectKey(String scope) {
        Set<String> projectsFromScope = getProjectsFromScope(scope);
        if (projectsFromScope.isEmpty()) {
            return null;
        }
        return projectsFromScope.iterator().next();
    }

    /**
     * Keeps only project role scopes, drops those whose key cannot be extracted, and removes
     * duplicate keys.
     */
    public static Set<String> getProjectsFromScope(String scope) {
        return TokenScopeUtils.scopeToList(scope).stream()
                .filter(ScopeContainer::isProjectRoleScope)
                .map(ScopeContainer::extractProjectKeyFromProjectRoleScope)
                .flatMap(Optional::stream)
                .collect(Collectors.toSet());
    }
}
