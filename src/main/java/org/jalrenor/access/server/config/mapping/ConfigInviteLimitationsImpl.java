package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import lombok.Generated;

import org.jalrenor.access.server.config.immutable.ConfigInviteLimitations;
import org.jalrenor.access.server.config.mutable.MutableConfigInviteLimitations;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@GenerateDiffFunction
public class ConfigInviteLimitationsImpl extends ConfigImplBase<ConfigInviteLimitations> implements MutableConfigInviteLimitations {
    private Boolean enabled;
    private Integer maintenanceIntervalSecs;
    private Integer allowedInvitationsPerDay;

    @Override
    public boolean getEnabled() {
        return Optional.ofNullable(enabled).orElse(true);
    }

    @Override
    public int getMaintenanceIntervalSecs() {
        return Optional.ofNullable(maintenanceIntervalSecs).orElse(24 * 60 * 60);
    }

    @Override
    public int getAllowedInvitationsPerDay() {
        return Optional.ofNullable(allowedInvitationsPerDay).orElse(5);
    }

    public void setEnabled(Boolean value) {
        this.enabled = value;
    }

    public void setMaintenanceIntervalSecs(Integer value) {
        this.maintenanceIntervalSecs = ConfigArgUtils.requirePositive(value, "invite-limitations.maintenance-interval-secs");
    }

    public void setAllowedInvitationsPerDay(Integer value) {
        this.allowedInvitationsPerDay = ConfigArgUtils.requirePositive(value, "invite-limitations.allowed-invitations-per-day");
    }

    @Override
    @Generated
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ConfigInviteLimitationsImpl other)) {
            return false;
        }
        if (!other.canEqual(this)) {
            return false;
        }
        if (getEnabled() != other.getEnabled()) {
            return false;
        }
        if (getMaintenanceIntervalSecs() != other.getMaintenanceIntervalSecs()) {
            return false;
        }
        if (getAllowedInvitationsPerDay() != other.getAllowedInvitationsPerDay()) {
            return false;
        }
        return true;
    }

    @Generated
    protected boolean canEqual(final Object other) {
        return other instanceof ConfigInviteLimitationsImpl;
    }

    @Override
    @Generated
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        result = result * 59 + (getEnabled() ? 79 : 97);
        result = result * 59 + getMaintenanceIntervalSecs();
        result = result * 59 + getAllowedInvitationsPerDay();
        return result;
    }
}
