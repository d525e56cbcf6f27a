/*
 * Holds the run interval for the unused-licenses cleanup task. It defaults to one day when never
 * set and checks each value when it is assigned.
 */
package org.jalrenor.access.server.config.mapping;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.ConfigCleanUnusedLicenses;
import org.jalrenor.access.server.config.mutable.MutableCleanConfigUnusedLicenses;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@EqualsAndHashCode
@GenerateDiffFunction
public class ConfigCleanUnusedLicensesImpl extends ConfigImplBase<ConfigCleanUnusedLicenses> implements MutableCleanConfigUnusedLicenses {

    /**
     * One day expressed in seconds is 86400, which fits in an int.
     */
    private static final int DEFAULT_INTERVAL_SECONDS = (int)Duration.of(1, ChronoUnit.DAYS).toSeconds();

	private Integer intervalSeconds;

    @Override
    public int getIntervalSeconds() {
        return Optional.ofNullable(intervalSeconds).orElse(DEFAULT_INTERVAL_SECONDS);
    }

    public void setIntervalSeconds(Integer intervalSeconds) {
        // Passes only 0, which the message calls disabled, or a value of at least 600 seconds. For
        // example, 0 and 600 satisfy the predicate, while 300 does not.
        this.intervalSeconds = ConfigArgUtils.requireSatisfies(v -> v == 0 || v >= 10 * 60, intervalSeconds, "'task.clean-unused-licenses.interval-seconds' must be 0 (disabled) or >= 600");
    }
}
