/*
 * Writable view of the user lock policy. getCache is narrowed to the mutable cache type, so
 * callers can edit it without casting, and one setter is added for each policy value. The setters
 * take boxed types, so they also accept null.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigUserLockPolicy;

public interface MutableConfigUserLockPolicy extends ConfigUserLockPolicy {
    @Override
    MutableConfigUserLockPolicyCache getCache();
    void setAdminPasswordExpirable(Boolean adminPasswordExpirable);
    void setMaxLoginDelayIncorrectAttempts(Integer maxLoginDelayIncorrectAttempts);
    void setBaseLoginDelayMillis(Long baseLoginDelayMillis);
    void setMaxLoginDelayMillis(Long maxLoginDelayMillis);
    void setClientLoginSuspensionEnabled(Boolean clientLoginSuspensionEnabled);
    void setAttempts(Integer attempts);
    void setSecondsToUnlock(Integer secondsToUnlock);
    void setPasswordExpiryDays(Integer passwordExpiryDays);
}
