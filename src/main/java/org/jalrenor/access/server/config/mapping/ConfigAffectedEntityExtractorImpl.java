package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import lombok.Generated;

import org.jalrenor.access.server.config.immutable.ConfigAffectedEntityExtractor;
import org.jalrenor.access.server.config.mutable.MutableConfigAffectedEntityExtractor;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@GenerateDiffFunction
public class ConfigAffectedEntityExtractorImpl
        extends ConfigImplBase<ConfigAffectedEntityExtractor>
        implements MutableConfigAffectedEntityExtractor {

    private Boolean invalidateAllUserGroupsOnUserUpdate;

    @Override
    public boolean getInvalidateAllUserGroupsOnUserUpdate() {
        return Optional.ofNullable(invalidateAllUserGroupsOnUserUpdate).orElse(false);
    }

    public void setInvalidateAllUserGroupsOnUserUpdate(boolean value) {
        invalidateAllUserGroupsOnUserUpdate = value;
    }

    @Override
    @Generated
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ConfigAffectedEntityExtractorImpl other)) {
            return false;
        }
        if (!other.canEqual(this)) {
            return false;
        }
        if (getInvalidateAllUserGroupsOnUserUpdate() != other.getInvalidateAllUserGroupsOnUserUpdate()) {
            return false;
        }
        return true;
    }

    @Generated
    protected boolean canEqual(final Object other) {
        return other instanceof ConfigAffectedEntityExtractorImpl;
    }

    @Override
    @Generated
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (getInvalidateAllUserGroupsOnUserUpdate() ? 79 : 97);
        return result;
    }
}
