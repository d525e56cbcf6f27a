package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import org.jalrenor.access.server.config.ConfigUserLockPolicy;
import org.jalrenor.access.server.config.mutable.MutableConfigUserLockPolicy;

/**
 * All three values read as 0 when unset.
 */
public class ConfigUserLockPolicyImpl extends ConfigImplBase<ConfigUserLockPolicy> implements MutableConfigUserLockPolicy {
    private Integer attempts;
    private Integer secondsToUnlock;
    private Integer passwordExpiryDays;

    @Override
    public int getAttempts() {
        return Optional.ofNullable(attempts).orElse(0);
    }

    @Override
    public int getSecondsToUnlock() {
        return Optional.ofNullable(secondsToUnlock).orElse(0);
    }

    @Override
    public int getPasswordExpiryDays() {
        return Optional.ofNullable(passwordExpiryDays).orElse(0);
    }

    public void setAttempts(Integer attempts) {
        // Attempts accepts 0, and so does the password expiry. Null keeps the 0 fallback.
        this.attempts = MappingUtils.requireNonNegative(attempts, "security.user-lock-policy.attempts");
    }

    public void setSecondsToUnlock(Integer secondsToUnlock) {
        // This one must be positive when set, so the getter can return 0 only while the field is
        // unset.
        this.secondsToUnlock = MappingUtils.requirePositive(secondsToUnlock, "security.user-lock-policy.seconds-to-unlock");
    }

    public void setPasswordExpiryDays(Integer passwordExpiryDays) {
        this.passwordExpiryDays = MappingUtils.requireNonNegative(passwordExpiryDays,
                "security.user-lock-policy.password-expiry-days");
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ConfigUserLockPolicyImpl)) return false;
        final ConfigUserLockPolicyImpl other = (ConfigUserLockPolicyImpl) o;
        if (!other.canEqual((Object) this)) return false;
        // Getters are compared, so null and an explicit 0 are equal.
        if (this.getAttempts() != other.getAttempts()) return false;
        if (this.getSecondsToUnlock() != other.getSecondsToUnlock()) return false;
        if (this.getPasswordExpiryDays() != other.getPasswordExpiryDays()) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ConfigUserLockPolicyImpl;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // Uses the same three getters as equals, keeping hashCode consistent with it.
        result = result * PRIME + this.getAttempts();
        result = result * PRIME + this.getSecondsToUnlock();
        result = result * PRIME + this.getPasswordExpiryDays();
        return result;
    }
}
