/*
 * Contract for the current request's principal, login and logout, and credential checks. Username
 * and password or a token authenticate into an AccessPrincipal. Tokens and signatures are checked
 * into a TokenVerifyResult. Several methods come as overloads that add an audience, a flag or an
 * endpoint context.
 */
package org.jalrenor.access.server.service.auth;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.security.Principal;
import java.util.Set;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.common.token.TokenVerifyResult;
import org.jalrenor.access.server.service.auth.model.AccessPrincipal;
import org.jalrenor.access.server.service.auth.model.EndpointAuthContext;
import org.jalrenor.access.token.JwtAccessToken;

/**
 * Who is logged in for the current request, and the verification of passwords and access tokens.
 */
public interface AuthenticationService {

    @Nonnull
    Principal getLoggedInPrincipal();

    boolean userPermissionsApply();

    Set<String> additionalGroups();

    void login(@Nonnull AccessPrincipal accessPrincipal);

    void login(@Nonnull AccessPrincipal accessPrincipal, boolean skipAudienceValidation);

    void logout();

    @Nonnull
    AccessPrincipal authenticate(@Nonnull String username, @Nonnull String pass, @Nonnull String remoteAddress, @Nullable String originUsername, @Nullable String originUserIpAddress, boolean isLogin);

    @Nonnull
    AccessPrincipal authenticate(@Nonnull String tokenValue, @Nullable String subjectName, @Nullable String originUsername, @Nullable String originUserIpAddress);

    TokenVerifyResult verifyToken(String tokenValue);

    TokenVerifyResult verifySignature(@Nonnull JwtAccessToken accessToken);

    /**
     * InternalSyncAuthInterceptor calls this with this node's access server id. It refuses the
     * call unless isSuccessful holds, and otherwise reads the access token's scope from the
     * result.
     */
    @Nonnull
    TokenVerifyResult verifyToken(@Nonnull String tokenValue, ServiceId audienceServiceId);

    @Nonnull
    TokenVerifyResult verifyBackOfficeToken(@Nonnull String tokenValue, ServiceId audienceServiceId);

    void processAuthSymbol(String authHeader, String originatedUsername, String originatedUserAddress, EndpointAuthContext authContext);

    void processAuthSymbol(String authHeader, String originatedUsername, String originatedUserAddress);
}
