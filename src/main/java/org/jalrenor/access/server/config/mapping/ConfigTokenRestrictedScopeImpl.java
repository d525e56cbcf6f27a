package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import lombok.Generated;

import org.jalrenor.access.server.config.immutable.ConfigTokenRestrictedScope;
import org.jalrenor.access.server.config.mutable.MutableConfigTokenRestrictedScope;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@GenerateDiffFunction
public class ConfigTokenRestrictedScopeImpl
        extends ConfigImplBase<ConfigTokenRestrictedScope>
        implements MutableConfigTokenRestrictedScope
{
    private Boolean enabled;

    @Override
    public boolean getEnabled() {
        return Optional.ofNullable(enabled).orElse(false);
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    @Generated
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ConfigTokenRestrictedScopeImpl other)) return false;
        if (!other.canEqual(this)) return false;
        if (this.getEnabled() != other.getEnabled()) return false;
        return true;
    }

    @Generated
    protected boolean canEqual(final Object other) {
        return other instanceof ConfigTokenRestrictedScopeImpl;
    }

    @Generated
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.getEnabled() ? 79 : 97);
        return result;
    }
}
