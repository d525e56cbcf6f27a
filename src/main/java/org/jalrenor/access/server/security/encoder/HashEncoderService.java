/*
 * Adds to Spring's PasswordEncoder two queries about an already encoded password's hashing scheme.
 */
package org.jalrenor.access.server.security.encoder;

import org.springframework.security.crypto.password.PasswordEncoder;

public interface HashEncoderService extends PasswordEncoder {
    boolean isDefaultHashing(String encodedPassword);

    boolean isEncodingTypeSupported(String encodedPassword);
}
