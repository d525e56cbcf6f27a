package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.ConfigNotificationsPasswordExpiry;
import org.jalrenor.access.server.config.mutable.MutableConfigNotificationsPasswordExpiry;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

/**
 * Mutable implementation of the password expiry notifications config; the setters validate their input.
 *
 * @see ConfigNotificationsPasswordExpiry
 */
@EqualsAndHashCode(callSuper = false)
@GenerateDiffFunction
public class ConfigNotificationPasswordExpiryImpl extends ConfigImplBase<ConfigNotificationsPasswordExpiry> implements MutableConfigNotificationsPasswordExpiry {
    /**
     * Whether password expiry notifications are enabled, default is true.
     */
    Boolean enabled;

    /**
     * The days before the password expires when the notifications should be sent, default is 5.
     * Never negative.
     */
    Integer daysBefore;

    /**
     * Defaults to true when never set, so notifications are on unless turned off.
     */
    @Override
    public boolean getEnabled() {
        return Optional.ofNullable(enabled).orElse(true);
    }

    @Override
    public int getDaysBefore() {
        return Optional.ofNullable(daysBefore).orElse(5);
    }

    /**
     * The setters take primitives, so a value once set cannot go back to the default.
     */
    public void setEnabled(boolean value) {
        enabled = value;
    }

    public void setDaysBefore(int value) {
        // Zero is accepted here, unlike the positive-only limits in the other config classes.
        daysBefore = ConfigArgUtils.requireNonNegative(value, "notifications.password-expiry.days-before");
    }

}
