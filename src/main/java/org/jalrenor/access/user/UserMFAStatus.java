package org.jalrenor.access.user;

/**
 * What a user's multi-factor authentication asks for at login.
 */
public enum UserMFAStatus {
    /**
     * No multi-factor authentication.
     */
    NONE,
    /**
     * The user must enroll a second factor.
     */
    ENROLL,
    /**
     * The user must verify with the enrolled second factor.
     */
    VERIFY
}
