/*
 * Declares the Crowd logins: a direct check of username and credentials, an SSO login that returns
 * a string next to the user and takes an application name and login details, a login from an SSO
 * token read with the request, and invalidating such a token.
 */
package org.jalrenor.access.server.service.auth.crowd;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.server.service.auth.LoginWebAuthenticationDetails;
import org.jalrenor.access.server.service.auth.model.LoginUser;

/**
 * Authentication against Crowd or JIRA: directly, or through a Crowd SSO token.
 */
public interface AccessCrowdHttpAuthenticator {

    LoginUser authenticateUser(String username, String credentials);

    Pair<LoginUser, String> authenticateSsoUser(String username, String credentials, String applicationName, LoginWebAuthenticationDetails authenticationDetails);

    LoginUser authenticateSsoUser(String ssoToken, HttpServletRequest request);

    void invalidateSsoToken(String ssoToken);
}
