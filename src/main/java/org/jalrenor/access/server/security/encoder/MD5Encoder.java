package org.jalrenor.access.server.security.encoder;

import jakarta.annotation.Nonnull;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.security.util.FipsMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.crypto.password.MessageDigestPasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * A password encoder based on MessageDigestPasswordEncoder that implements the MD5 algorithm
 * This is a legacy encoder due to md5 no longer being considered cryptographically secure
 * This should be used for comparing hashes only. We no longer allow for new users to be encoded with md5.
 */
@Service
public class MD5Encoder implements AccessEncoder {
  private final static Logger log = LoggerFactory.getLogger(MD5Encoder.class);

  @Override
  public String encode(@Nonnull CharSequence rawPassword) {
    // This encoder only matches legacy hashes. Any attempt to encode throws.
    throw new UnsupportedOperationException("Use BCrypt to encode new passwords");
  }

  @Override
  public boolean matches(CharSequence rawPassword, String encodedPassword) {
    MessageDigestPasswordEncoder md5 = new MessageDigestPasswordEncoder("MD5");
    // The stored format is "iterations$salt$hash". For example, "3$abc$<hex>" gives 3 iterations
    // and is compared as "{abc}<hex>".
    String[] hashParts = encodedPassword.split(Pattern.quote("$"));
    // A malformed value returns false instead of throwing. Trailing empty parts are dropped by
    // split, so "3$abc$" also fails here.
    if (hashParts.length < 3) {
      String errorMessage = "encodedPassword must be in format iterations$salt$hash";
      log.debug("{}", errorMessage);
      return false;
    }

    int iterations = 1;
    String hash = hashParts[2];
    String salt = hashParts[1];
    // The digest encoder expects the salt as a "{salt}" prefix. An empty salt means no prefix at
    // all.
    String s = StringUtils.isEmpty(salt) ? "" : "{" + salt + "}";

    try {
      iterations = Integer.parseInt(hashParts[0]);
    } catch (NumberFormatException e) {
      // A non-numeric iteration count falls back to 1 instead of rejecting the hash.
      log.warn("Couldn't convert {} to integer, using {} iterations instead", hashParts[0], iterations);
    }

    md5.setIterations(iterations);
    return md5.matches(rawPassword, (s + hash));
  }

  @Override
  public String getSupportedType() {
    return "md5";
  }

  @Override
  public boolean isSupported() {
    return !FipsMode.isFipsModeEnabled();
  }
}
