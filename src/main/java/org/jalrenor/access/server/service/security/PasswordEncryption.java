package org.jalrenor.access.server.service.security;

import java.util.Set;

/**
 * Values of the password-encryption setting: "supported" and "required" accept passwords
 * encrypted with the user's key pair ("required" rejects clear text), "unsupported" turns it off.
 */
public final class PasswordEncryption {

    public static final Set<String> PASSWORD_ENCRYPTION_TYPES = Set.of("supported", "required", "unsupported");

    private PasswordEncryption() {
    }
}
