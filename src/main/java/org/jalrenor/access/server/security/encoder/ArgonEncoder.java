/*
 * Hashes and checks passwords with Spring's Argon2 encoder using fixed cost parameters, and
 * reports itself usable only when FIPS mode is off.
 */
package org.jalrenor.access.server.security.encoder;

import org.jalrenor.security.util.FipsMode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.argon2.Argon2PasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * A password encoder backed by the Spring provided one based on BouncyCastle Argon2id encoder.
 */
@Service
public class ArgonEncoder implements AccessEncoder {
    private static final int SALT_LENGTH = 16;
    private static final int HASH_LENGTH = 32;
    private static final int PARALLELISM = 1;
    private static final int MEMORY = 512; // in kb
    private static final int ITERATIONS = 16;
    /**
     * Argon2 writes the salt, memory, iteration and parallelism settings into each encoded hash,
     * and matches reads them back, so changing these constants affects only hashes created
     * afterwards.
     */
    private Argon2PasswordEncoder argon2PasswordEncoder = new Argon2PasswordEncoder(
            SALT_LENGTH,
            HASH_LENGTH,
            PARALLELISM,
            MEMORY,
            ITERATIONS
    );

    @Autowired
    public ArgonEncoder() {

    }

    @Override
    public String getSupportedType() {
        // This tag becomes the prefix before '$' in hashes stored by TypeCodedHashEncoder, so
        // changing it would leave existing hashes with a prefix no encoder claims.
        return "argon";
    }

    @Override
    public boolean isSupported() {
        return !FipsMode.isFipsModeEnabled();
    }

    @Override
    public String encode(CharSequence charSequence) {
        return argon2PasswordEncoder.encode(charSequence);
    }

    @Override
    public boolean matches(CharSequence rawPassword, String encodedPassword) {
        return argon2PasswordEncoder.matches(rawPassword, encodedPassword);
    }
}
