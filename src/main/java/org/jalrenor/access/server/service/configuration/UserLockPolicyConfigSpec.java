package org.jalrenor.access.server.service.configuration;

import lombok.Builder;
import lombok.Value;

/**
 * User locking after failed logins, login delays and password expiry.
 */
@Value
@Builder
public class UserLockPolicyConfigSpec {
    int attempts;
    int secondsToUnlock;
    int passwordExpiryDays;
    Boolean adminPasswordExpirable;
    long maxLoginDelayMillis;
    long baseLoginDelayMillis;
    int maxLoginDelayIncorrectAttempts;
    boolean clientLoginSuspensionEnabled;
}
