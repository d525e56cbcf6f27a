package org.jalrenor.access.server.service.auth;

/**
 * A password rule that is also checked on login (for passwords of external realms).
 */
public interface PasswordAuthenticationPolicy {

    boolean isValidPassword(String password);
}
