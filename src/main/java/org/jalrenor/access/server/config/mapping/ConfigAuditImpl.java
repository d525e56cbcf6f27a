package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import lombok.Generated;

import org.jalrenor.access.server.config.immutable.ConfigAudit;
import org.jalrenor.access.server.config.mutable.MutableConfigAudit;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@GenerateDiffFunction
public class ConfigAuditImpl extends ConfigImplBase<ConfigAudit> implements MutableConfigAudit {
    private Boolean enabled = true;

    @Override
    public boolean getEnabled() {
        return Optional.ofNullable(enabled).orElse(true);
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    @Generated
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ConfigAuditImpl other)) {
            return false;
        }
        if (!other.canEqual(this)) {
            return false;
        }
        if (getEnabled() != other.getEnabled()) {
            return false;
        }
        return true;
    }

    @Generated
    protected boolean canEqual(final Object other) {
        return other instanceof ConfigAuditImpl;
    }

    @Override
    @Generated
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (getEnabled() ? 79 : 97);
        return result;
    }
}
