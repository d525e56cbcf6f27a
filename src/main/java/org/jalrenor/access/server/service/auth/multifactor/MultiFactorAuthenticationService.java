/*
 * Declares the multi-factor operations: reading and resetting a user's status, reading and
 * replacing the configured authenticators, enrolling a user on a named authenticator and verifying
 * a user's code.
 */
package org.jalrenor.access.server.service.auth.multifactor;

import java.util.List;

import org.jalrenor.access.server.config.immutable.ConfigMultiFactorAuthentication;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.user.UserMFAStatus;

/**
 * Multi-factor authentication (TOTP): the authenticators in use, user enrollment and verification.
 */
public interface MultiFactorAuthenticationService {

    UserMFAStatus resolveUserStatus(String username);

    UserMFAStatus resolveUserStatusAnonymous(String username);

    UserMFAStatus resolveUserStatus(User user);

    void resetUserStatus(String username);

    ConfigMultiFactorAuthentication getConfiguration();

    /**
     * Takes only a list of authenticator names, not a full configuration object.
     */
    void setConfiguration(List<String> authenticators);

    UserEnrollData enrollUser(String authenticator, String username);

    void verifyUser(String authenticator, String username, String code);
}
