/*
 * Adds a type tag and a runtime availability flag to Spring's password encoder.
 */
package org.jalrenor.access.server.security.encoder;

import org.springframework.security.crypto.password.PasswordEncoder;

public interface AccessEncoder extends PasswordEncoder {

    String getSupportedType();

    boolean isSupported();
}
