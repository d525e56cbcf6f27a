package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import lombok.Generated;

import org.jalrenor.access.server.config.immutable.ConfigHeartbeat;
import org.jalrenor.access.server.config.mutable.MutableConfigHeartbeat;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@GenerateDiffFunction
public class ConfigHeartbeatImpl extends ConfigImplBase<ConfigHeartbeat> implements MutableConfigHeartbeat {
    private Integer intervalSeconds;
    private Integer considerStaleSeconds;

    @Override
    public int getIntervalSeconds() {
        return Optional.ofNullable(intervalSeconds).orElse(5);
    }

    @Override
    public int getConsiderStaleSeconds() {
        return Optional.ofNullable(considerStaleSeconds).orElse(30);
    }

    public void setConsiderStaleSeconds(Integer value) {
        considerStaleSeconds = ConfigArgUtils.requireNonNegative(value, "task.heartbeat.consider-stale-seconds");
    }

    public void setIntervalSeconds(Integer value) {
        intervalSeconds = ConfigArgUtils.requireNonNegative(value, "task.heartbeat.interval-seconds");
    }

    @Override
    @Generated
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ConfigHeartbeatImpl other)) {
            return false;
        }
        if (!other.canEqual(this)) {
            return false;
        }
        if (getIntervalSeconds() != other.getIntervalSeconds()) {
            return false;
        }
        if (getConsiderStaleSeconds() != other.getConsiderStaleSeconds()) {
            return false;
        }
        return true;
    }

    @Generated
    protected boolean canEqual(final Object other) {
        return other instanceof ConfigHeartbeatImpl;
    }

    @Override
    @Generated
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        result = result * 59 + getIntervalSeconds();
        result = result * 59 + getConsiderStaleSeconds();
        return result;
    }
}
