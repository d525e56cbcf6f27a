/*
 * Holds the schedule for token-expiry notifications: the time of day, an on/off switch, how many
 * days ahead to warn and how often to repeat. Fields stay null until set, and the getters fall
 * back to defaults of 8:00, disabled, one day and the ONCE frequency. The time and frequency
 * setters check or normalise their input before storing it, and the notice period setter passes
 * its value through requirePositive.
 */
package org.jalrenor.access.server.config.mapping;

import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.ConfigTokenExpiryNotification;
import org.jalrenor.access.server.config.mutable.MutableConfigTokenExpiryNotification;
import org.jalrenor.access.server.service.token.TokenExpiryNotificationFrequency;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

import static java.util.Optional.ofNullable;
import static org.jalrenor.common.ConfigArgUtils.requirePositive;
import static org.jalrenor.common.ConfigArgUtils.requireSatisfies;

@GenerateDiffFunction
@EqualsAndHashCode(callSuper = false)
public class ConfigTokenExpiryNotificationImpl extends ConfigImplBase<ConfigTokenExpiryNotification>
        implements MutableConfigTokenExpiryNotification {

    private static final String DEFAULT_TIME = "8:00";
    private static final boolean DEFAULT_ENABLED = false;
    private static final int DEFAULT_THRESHOLD_IN_DAYS = 1;
    /**
     * Accepts one- or two-digit hours from 0 to 23 and two-digit minutes: "8:00", "08:00" and
     * "23:59" match, while "24:00" and "8:5" do not.
     */
    private static final Pattern TIME_PATTERN = Pattern.compile("^([0-1]?[0-9]|2[0-3]):[0-5][0-9]$");
    private static final TokenExpiryNotificationFrequency DEFAULT_TOKEN_EXPIRY_NOTIFICATION_FREQUENCY = TokenExpiryNotificationFrequency.ONCE;
    private String scheduledTime;
    private Boolean enabled;
    private Integer noticePeriodInDays;
    private String tokenExpiryNotificationFrequency;

    @Override
    public String getScheduledTime() {
        return ofNullable(scheduledTime).orElse(DEFAULT_TIME);
    }

    @Override
    public boolean getEnabled() {
        return ofNullable(enabled).orElse(DEFAULT_ENABLED);
    }

    @Override
    public int getNoticePeriodInDays() {
        return ofNullable(noticePeriodInDays).orElse(DEFAULT_THRESHOLD_IN_DAYS);
    }

    @Override
    public String getTokenExpiryNotificationFrequency() {
        // The field holds the string from the enum's getFrequency, so the default is converted the
        // same way and both paths return the same form.
        return ofNullable(tokenExpiryNotificationFrequency)
                .orElse(DEFAULT_TOKEN_EXPIRY_NOTIFICATION_FREQUENCY.getFrequency());
    }

    public void setScheduledTime(String time) {
        // The field is written only after this check returns, so the stored time is one the
        // pattern accepted.
        requireSatisfies(x -> TIME_PATTERN.matcher(x).matches(), time, "time must be in 24h HH:MM format");
        this.scheduledTime = time;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setNoticePeriodInDays(int noticePeriodInDays) {
        // The label passed to requirePositive is the text it uses for this setting, in place of a
        // configuration key.
        this.noticePeriodInDays =
                requirePositive(noticePeriodInDays, "Token expiry notice period");
    }

    public void setTokenExpiryNotificationFrequency(String tokenExpiryNotificationFrequency) {
        // Round-tripping through the enum stores its canonical string rather than the caller's
        // spelling; what happens on an unrecognised name is decided by fromString.
        this.tokenExpiryNotificationFrequency =
                TokenExpiryNotificationFrequency.fromString(tokenExpiryNotificationFrequency).getFrequency();
    }
}
