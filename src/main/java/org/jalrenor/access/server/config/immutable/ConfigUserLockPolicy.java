package org.jalrenor.access.server.config.immutable;

/**
 * Lock policy, read as one section by security.user-lock-policy: attempt limits, unlock and expiry
 * periods, login delay bounds, a boxed admin flag and a cache subsection.
 */
public interface ConfigUserLockPolicy {
    int getAttempts();
    int getSecondsToUnlock();
    int getPasswordExpiryDays();
    Boolean getAdminPasswordExpirable();
    int getMaxLoginDelayIncorrectAttempts();
    long getBaseLoginDelayMillis();
    long getMaxLoginDelayMillis();
    boolean getClientLoginSuspensionEnabled();
    ConfigUserLockPolicyCache getCache();
}
