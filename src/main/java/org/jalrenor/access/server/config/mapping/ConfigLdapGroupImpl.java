package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import lombok.Generated;

import org.jalrenor.access.server.config.immutable.ConfigLdapGroup;
import org.jalrenor.access.server.config.mutable.MutableConfigLdapGroup;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@GenerateDiffFunction
public class ConfigLdapGroupImpl extends ConfigImplBase<ConfigLdapGroup> implements MutableConfigLdapGroup {

    private final ConfigLdapGroupSearchImpl search = new ConfigLdapGroupSearchImpl();
    private Boolean cleanOnFail;

    @Override
    public ConfigLdapGroupSearchImpl getSearch() {
        return search;
    }

    public void setCleanOnFail(boolean cleanOnFail) {
        this.cleanOnFail = cleanOnFail;
    }

    @Override
    public boolean getCleanOnFail() {
        return Optional.ofNullable(cleanOnFail).orElse(true);
    }

    @Override
    @Generated
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ConfigLdapGroupImpl other)) {
            return false;
        }
        if (!other.canEqual(this)) {
            return false;
        }
        if (getCleanOnFail() != other.getCleanOnFail()) {
            return false;
        }
        Object thisSearch = getSearch();
        Object otherSearch = other.getSearch();
        return thisSearch == null ? otherSearch == null : thisSearch.equals(otherSearch);
    }

    @Generated
    protected boolean canEqual(final Object other) {
        return other instanceof ConfigLdapGroupImpl;
    }

    @Override
    @Generated
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (getCleanOnFail() ? 79 : 97);
        Object thisSearch = getSearch();
        result = result * PRIME + (thisSearch == null ? 43 : thisSearch.hashCode());
        return result;
    }

}
