package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import lombok.Generated;

import org.jalrenor.access.server.config.immutable.ConfigLdapGroupSearch;
import org.jalrenor.access.server.config.mutable.MutableConfigLdapGroupSearch;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@GenerateDiffFunction
public class ConfigLdapGroupSearchImpl extends ConfigImplBase<ConfigLdapGroupSearch> implements MutableConfigLdapGroupSearch {
    private Boolean disableAttributesLimitation;
    private Integer filterThreshold;

    @Override
    public boolean getDisableAttributesLimitation() {
        return Optional.ofNullable(disableAttributesLimitation).orElse(false);
    }

    @Override
    public int getFilterThreshold() {
        return Optional.ofNullable(filterThreshold).orElse(0);
    }

    public void setDisableAttributesLimitation(boolean disableAttributesLimitation) {
        this.disableAttributesLimitation = disableAttributesLimitation;
    }

    public void setFilterThreshold(int filterThreshold) {
        this.filterThreshold = ConfigArgUtils.requireNonNegative(filterThreshold, "search.filter-threshold");
    }

    @Override
    @Generated
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ConfigLdapGroupSearchImpl other)) {
            return false;
        }
        if (!other.canEqual(this)) {
            return false;
        }
        if (getDisableAttributesLimitation() != other.getDisableAttributesLimitation()) {
            return false;
        }
        return getFilterThreshold() == other.getFilterThreshold();
    }

    @Generated
    protected boolean canEqual(final Object other) {
        return other instanceof ConfigLdapGroupSearchImpl;
    }

    @Override
    @Generated
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (getDisableAttributesLimitation() ? 79 : 97);
        result = result * PRIME + getFilterThreshold();
        return result;
    }
}
