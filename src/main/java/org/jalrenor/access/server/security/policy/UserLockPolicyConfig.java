/*
 * Immutable, builder-built value holding the lock attempt count and the seconds until unlock.
 */
package org.jalrenor.access.server.security.policy;

import lombok.Builder;
import lombok.Value;

@Builder
@Value
public class UserLockPolicyConfig {

    int numberOfLockAttempts;
    int secondsToUnlock;
}
