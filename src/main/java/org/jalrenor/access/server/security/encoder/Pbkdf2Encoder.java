package org.jalrenor.access.server.security.encoder;

import org.springframework.security.crypto.password.Pbkdf2PasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * A password encoder backed by the Spring provided one based on Pbkdf2 FIPS validated key-derivation implementation.
 * This is used in place of a legacy MD5 or BCrypt encoders when running in FIPS mode.
 */
@Service
public class Pbkdf2Encoder implements AccessEncoder {
  /**
   * The salt length is in bytes. Salt and iteration count only affect new hashes.
   */
  private static final int SALT_LENGTH = 128;
  private static final int ITERATIONS = 185000;
  private final Pbkdf2PasswordEncoder passwordEncoder = new Pbkdf2PasswordEncoder(
          "",
          SALT_LENGTH,
          ITERATIONS,
          Pbkdf2PasswordEncoder.SecretKeyFactoryAlgorithm.PBKDF2WithHmacSHA256);

  private static final int DEFAULT_MIN_PASSWORD_LENGTH = 14;

  @Override
  public String getSupportedType() {
    // This key must match the FIPS default type in TypeCodedHashEncoder.
    return "pdkdf2";
  }

  @Override
  public boolean isSupported() {
    // This encoder is registered in every mode, so hashes it made still match outside FIPS.
    return true; // We should always support this type in a FIPS environment
  }

  @Override
  public String encode(CharSequence charSequence) {
    // Only non-empty passwords shorter than 14 characters are rejected. Null and empty input go
    // straight to the underlying encoder.
    if (null != charSequence && !charSequence.isEmpty() && charSequence.length() < DEFAULT_MIN_PASSWORD_LENGTH) {
      throw new IllegalArgumentException(String.format("Password must be at least %s characters long for %s.", DEFAULT_MIN_PASSWORD_LENGTH, "pdkdf2"));
    }
    return passwordEncoder.encode(charSequence);
  }

  @Override
  public boolean matches(CharSequence rawPassword, String encodedPassword) {
    return passwordEncoder.matches(rawPassword, encodedPassword);
  }
}
