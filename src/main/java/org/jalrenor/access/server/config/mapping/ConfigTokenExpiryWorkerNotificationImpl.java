/*
 * Holds the settings for a worker that sends token-expiry notifications on a cron schedule: the
 * cron expression, an on/off switch and how many days ahead to warn. Unset fields read as
 * defaults, namely every minute, enabled and one day.
 */
package org.jalrenor.access.server.config.mapping;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.ConfigTokenExpiryWorkerNotification;
import org.jalrenor.access.server.config.mutable.MutableConfigTokenExpiryWorkerNotification;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;
import org.springframework.scheduling.support.CronExpression;

import static java.util.Optional.ofNullable;
import static org.jalrenor.common.ConfigArgUtils.requirePositive;
import static org.jalrenor.common.ConfigArgUtils.requireSatisfies;

@GenerateDiffFunction
@EqualsAndHashCode(callSuper = false)
public class ConfigTokenExpiryWorkerNotificationImpl extends ConfigImplBase<ConfigTokenExpiryWorkerNotification>
        implements MutableConfigTokenExpiryWorkerNotification {

    /**
     * Spring six-field cron with seconds first, firing at second zero of every minute.
     */
    private static final String DEFAULT_CRON = "0 * * * * *";
    /**
     * Unlike the time-of-day notification settings, this worker is on by default.
     */
    private static final boolean DEFAULT_ENABLED = true;
    private static final int DEFAULT_THRESHOLD_IN_DAYS = 1;
    private String cron;
    private Boolean enabled;
    private Integer noticePeriodInDays;

    @Override
    public String getCron() {
        return ofNullable(cron).orElse(DEFAULT_CRON);
    }

    @Override
    public boolean getEnabled() {
        return ofNullable(enabled).orElse(DEFAULT_ENABLED);
    }

    @Override
    public int getNoticePeriodInDays() {
        return ofNullable(noticePeriodInDays).orElse(DEFAULT_THRESHOLD_IN_DAYS);
    }

    public void setCron(String expression) {
        // Validation uses Spring's CronExpression, so the expression needs the six-field form with
        // seconds first, as in the default; the field is written only after the check returns.
        requireSatisfies(x -> CronExpression.isValidExpression(expression), expression, "expression must be a valid cron expression");
        this.cron = expression;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setNoticePeriodInDays(int noticePeriodInDays) {
        // Passed through requirePositive, and its result is what gets stored.
        this.noticePeriodInDays =
                requirePositive(noticePeriodInDays, "Token expiry notice period");
    }
}
