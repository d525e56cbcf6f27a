package org.jalrenor.access.server.service.auth;

import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.springframework.security.core.Authentication;

/**
 * Logins through the authentication manager: password (or API key, encrypted password, access token), HTTP SSO, mTLS and access token.
 */
public interface UserAuthenticationService {

    Authentication authenticate(String username, String password);

    Authentication uiLogin(String username, String password);

    LoginUser unlockUserProfile(String username, String password);

    Authentication authenticateHttpSso(String username);

    Authentication authenticateMtls(String certificate);

    Authentication authenticateToken(String token, String verifyAudience);
}
