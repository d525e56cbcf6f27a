/*
 * Holds the user lock policy: a failed-attempt limit, an unlock wait, password expiry, login delay
 * settings and a client login suspension flag. It also holds a nested cache policy created with
 * the object. Unset fields are null, and the getters then return defaults: 0 for the first three
 * counts, 3 attempts before delay, and 500 and 60000 milliseconds for the delay. Some setters
 * check ranges through MappingUtils, while the delay millisecond setters and the flags store
 * values as given. equals and hashCode both read getters, so an unset field matches an explicit
 * default.
 */
package org.jalrenor.access.server.config.mapping;

import java.util.Objects;
import java.util.Optional;

import org.jalrenor.access.server.config.immutable.ConfigUserLockPolicy;
import org.jalrenor.access.server.config.mutable.MutableConfigUserLockPolicy;

public class ConfigUserLockPolicyImpl extends ConfigImplBase<ConfigUserLockPolicy> implements MutableConfigUserLockPolicy {
    private Integer attempts;
    private Integer secondsToUnlock;
    private Integer passwordExpiryDays;
    private Boolean adminPasswordExpirable;
    private Integer maxLoginDelayIncorrectAttempts;
    private Long baseLoginDelayMillis;
    private Long maxLoginDelayMillis;
    private Boolean clientLoginSuspensionEnabled;
    private final ConfigUserLockPolicyCacheImpl cache = new ConfigUserLockPolicyCacheImpl();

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
        this.attempts = MappingUtils.requireNonNegative(attempts, "security.user-lock-policy.attempts");
    }

    public void setSecondsToUnlock(Integer secondsToUnlock) {
        // Checked with requirePositive, unlike setAttempts and setPasswordExpiryDays, which use
        // requireNonNegative, though this getter's unset default is 0.
        this.secondsToUnlock = MappingUtils.requirePositive(secondsToUnlock, "security.user-lock-policy.seconds-to-unlock");
    }

    public void setPasswordExpiryDays(Integer passwordExpiryDays) {
        this.passwordExpiryDays = MappingUtils.requireNonNegative(passwordExpiryDays,
                "security.user-lock-policy.password-expiry-days");
    }

    @Override
    public Boolean getAdminPasswordExpirable() {
        // Returns a boxed Boolean that is never null here, since orElse supplies false. equals
        // still compares it with Objects.equals.
        return Optional.ofNullable(adminPasswordExpirable).orElse(false);
    }

    /**
     * Failed logins tolerated before each further login is delayed.
     */
    @Override
    public int getMaxLoginDelayIncorrectAttempts() {
        return Optional.ofNullable(maxLoginDelayIncorrectAttempts).orElse(3);
    }

    /**
     * Base of the quadratic login delay; 0 or less turns the delay off.
     */
    @Override
    public long getBaseLoginDelayMillis() {
        return Optional.ofNullable(baseLoginDelayMillis).orElse(500L);
    }

    @Override
    public long getMaxLoginDelayMillis() {
        return Optional.ofNullable(maxLoginDelayMillis).orElse(60_000L);
    }

    @Override
    public boolean getClientLoginSuspensionEnabled() {
        return Optional.ofNullable(clientLoginSuspensionEnabled).orElse(false);
    }

    @Override
    public ConfigUserLockPolicyCacheImpl getCache() {
        // Returns the cache object itself, so changes made through it count in equals and
        // hashCode.
        return cache;
    }

    @Override
    public void setAdminPasswordExpirable(Boolean adminPasswordExpirable) {
        this.adminPasswordExpirable = adminPasswordExpirable;
    }

    @Override
    public void setMaxLoginDelayIncorrectAttempts(Integer maxLoginDelayIncorrectAttempts) {
        this.maxLoginDelayIncorrectAttempts = MappingUtils.requireNonNegative(maxLoginDelayIncorrectAttempts,
                "security.user-lock-policy.max-login-delay-incorrect-attempts");
    }

    @Override
    public void setBaseLoginDelayMillis(Long baseLoginDelayMillis) {
        // No range check: 0 or a negative base is accepted, which getBaseLoginDelayMillis
        // documents as turning the delay off.
        this.baseLoginDelayMillis = baseLoginDelayMillis;
    }

    @Override
    public void setMaxLoginDelayMillis(Long maxLoginDelayMillis) {
        // Stored unchecked, and nothing here ties it to the base delay, so a maximum below the
        // base is accepted.
        this.maxLoginDelayMillis = maxLoginDelayMillis;
    }

    @Override
    public void setClientLoginSuspensionEnabled(Boolean clientLoginSuspensionEnabled) {
        this.clientLoginSuspensionEnabled = clientLoginSuspensionEnabled;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ConfigUserLockPolicyImpl)) return false;
        final ConfigUserLockPolicyImpl other = (ConfigUserLockPolicyImpl) o;
        if (!other.canEqual((Object) this)) return false;
        // Example: attempts unset on one side and set to 0 on the other both read 0, so they
        // compare equal.
        if (this.getAttempts() != other.getAttempts()) return false;
        if (this.getSecondsToUnlock() != other.getSecondsToUnlock()) return false;
        if (this.getPasswordExpiryDays() != other.getPasswordExpiryDays()) return false;
        return Objects.equals(getAdminPasswordExpirable(), other.getAdminPasswordExpirable())
                && getMaxLoginDelayIncorrectAttempts() == other.getMaxLoginDelayIncorrectAttempts()
                && getBaseLoginDelayMillis() == other.getBaseLoginDelayMillis()
                && getMaxLoginDelayMillis() == other.getMaxLoginDelayMillis()
                && getClientLoginSuspensionEnabled() == other.getClientLoginSuspensionEnabled()
                && getCache().equals(other.getCache());
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ConfigUserLockPolicyImpl;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // Uses the same getters as equals, keeping hashCode consistent with it.
        result = result * PRIME + this.getAttempts();
        result = result * PRIME + this.getSecondsToUnlock();
        result = result * PRIME + this.getPasswordExpiryDays();
        // Example with every field unset, before the Objects.hash term: 1*59+0 = 59, then 59*59+0
        // = 3481, then 3481*59+0 = 205379. That value is then multiplied by 59 and added to
        // Objects.hash of the rest.
        return result * PRIME + Objects.hash(getAdminPasswordExpirable(), getMaxLoginDelayIncorrectAttempts(),
                getBaseLoginDelayMillis(), getMaxLoginDelayMillis(), getClientLoginSuspensionEnabled(), getCache());
    }
}
