package org.jalrenor.access.server.config.mapping;

import java.time.Duration;
import java.util.Optional;

import lombok.Generated;

import org.jalrenor.access.server.config.mutable.MutableConfigEvents;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@GenerateDiffFunction
public class ConfigEventsImpl extends ConfigImplBase<ConfigEventsImpl> implements MutableConfigEvents {

    private static final long MIN_ROTATION = Duration.ofMinutes(1).toSeconds();
    private static final long MAX_ROTATION = Duration.ofDays(7).toSeconds();

    private Boolean enabled;
    private Integer connectionTimeoutSeconds;
    private Long tokenRotationSeconds;

    @Override
    public boolean getEnabled() {
        return Optional.ofNullable(enabled).orElse(true);
    }

    @Override
    public int getConnectionTimeoutSeconds() {
        return Optional.ofNullable(connectionTimeoutSeconds).orElse(60);
    }

    @Override
    public long getTokenRotationSeconds() {
        return Optional.ofNullable(tokenRotationSeconds).orElse(10 * 60L);
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setConnectionTimeoutSeconds(Integer connectionTimeoutSeconds) {
        this.connectionTimeoutSeconds = ConfigArgUtils.requirePositive(connectionTimeoutSeconds, "event.connection-timeout-seconds");
    }

    public void setTokenRotationSeconds(Long tokenRotationSeconds) {
        this.tokenRotationSeconds = ConfigArgUtils.requireSatisfies(v -> v >= MIN_ROTATION && v <= MAX_ROTATION, tokenRotationSeconds,
                String.format("'event.token-rotation-seconds' must be between %d and %d. Got %d", MIN_ROTATION, MAX_ROTATION, tokenRotationSeconds));
    }

    @Override
    @Generated
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ConfigEventsImpl other)) {
            return false;
        }
        if (!other.canEqual(this)) {
            return false;
        }
        if (getEnabled() != other.getEnabled()) {
            return false;
        }
        if (getConnectionTimeoutSeconds() != other.getConnectionTimeoutSeconds()) {
            return false;
        }
        if (getTokenRotationSeconds() != other.getTokenRotationSeconds()) {
            return false;
        }
        return true;
    }

    @Generated
    protected boolean canEqual(final Object other) {
        return other instanceof ConfigEventsImpl;
    }

    @Override
    @Generated
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        result = result * 59 + (getEnabled() ? 79 : 97);
        result = result * 59 + getConnectionTimeoutSeconds();
        long $tokenRotationSeconds = getTokenRotationSeconds();
        result = result * 59 + (int) ($tokenRotationSeconds >>> 32 ^ $tokenRotationSeconds);
        return result;
    }

}
