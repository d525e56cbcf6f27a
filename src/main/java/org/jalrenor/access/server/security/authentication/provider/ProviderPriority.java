package org.jalrenor.access.server.security.authentication.provider;

/**
 * All the priorities by which the Access authentication providers are looked up
 */
public final class ProviderPriority {

  // Anonymous authentication
  public static final int ANONYMOUS = 1;
  // Basic auth validation, not validating against db, etc.
  public static final int BASIC_VALIDATOR = 2;
  // DAO based authentication
  public static final int DAO = 3;
  // External callback based authentication (OAuth, others.)
  public static final int EXTERNAL_VALIDATOR = 4;
  // LDAP based authentication
  public static final int LDAP = 5;
  // Crowd based authentication
  public static final int CROWD = 6;

  /**
   * Constants-only holder, so the private constructor blocks instances. Each provider has its own
   * distinct value from 1 to 6.
   */
  private ProviderPriority() {
  }
}
