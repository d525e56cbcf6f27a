package org.jalrenor.access.server.config.mapping;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

import lombok.Generated;

import org.jalrenor.access.server.config.immutable.ConfigCasOutboxPartitionMaintenance;
import org.jalrenor.access.server.config.mutable.MutableConfigCasOutboxPartitionMaintenance;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@GenerateDiffFunction
public class ConfigCasOutboxPartitionMaintenanceImpl
        extends ConfigImplBase<ConfigCasOutboxPartitionMaintenance>
        implements MutableConfigCasOutboxPartitionMaintenance
{
    private static final int DEFAULT_INTERVAL_SECONDS = (int) Duration.of(30, ChronoUnit.MINUTES).toSeconds();

    private Integer intervalSeconds;

    @Override
    public int getIntervalSeconds() {
        return Optional.ofNullable(intervalSeconds).orElse(DEFAULT_INTERVAL_SECONDS);
    }

    public void setIntervalSeconds(Integer intervalSeconds) {
        this.intervalSeconds = ConfigArgUtils.requireSatisfies(
                v -> v == 0 || v >= 60,
                intervalSeconds,
                "'task.casOutboxPartitionMaintenance.intervalSeconds' must be 0 (disabled) or >= 60");
    }

    @Generated
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ConfigCasOutboxPartitionMaintenanceImpl other)) return false;
        if (!other.canEqual(this)) return false;
        if (this.getIntervalSeconds() != other.getIntervalSeconds()) return false;
        return true;
    }

    @Generated
    protected boolean canEqual(final Object other) {
        return other instanceof ConfigCasOutboxPartitionMaintenanceImpl;
    }

    @Generated
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getIntervalSeconds();
        return result;
    }
}
