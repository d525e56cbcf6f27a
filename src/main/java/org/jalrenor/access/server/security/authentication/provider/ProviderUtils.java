package org.jalrenor.access.server.security.authentication.provider;

import org.jalrenor.access.server.service.auth.ProviderAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

/**
 * Utility methods for the Access authentication providers
 */
public final class ProviderUtils {

  private ProviderUtils() {
  }

  /**
   * Review if the given token is for a basic auth (and not ProviderAuthenticationToken)
   */
  static boolean isBasicAuthToken(Class<?> authentication) {
    // A class counts as basic auth only if it is a UsernamePasswordAuthenticationToken type and
    // not a ProviderAuthenticationToken type, even when it is both.
    return !ProviderAuthenticationToken.class.isAssignableFrom(authentication)
        && UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
  }
}
