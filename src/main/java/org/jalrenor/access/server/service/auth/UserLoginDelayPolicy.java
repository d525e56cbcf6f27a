package org.jalrenor.access.server.service.auth;

/**
 * Slows down repeated failed logins of a user.
 */
public interface UserLoginDelayPolicy {

    void assertNotLocked(String user);
}
