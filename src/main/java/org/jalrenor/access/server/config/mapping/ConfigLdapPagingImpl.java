package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import lombok.Generated;

import org.jalrenor.access.server.config.immutable.ConfigLdapPaging;
import org.jalrenor.access.server.config.mutable.MutableConfigLdapPaging;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@GenerateDiffFunction
public class ConfigLdapPagingImpl extends ConfigImplBase<ConfigLdapPaging> implements MutableConfigLdapPaging {

    private Integer maxPageSize;
    private Integer blacklistExpireAfterWriteMinutes;

    @Override
    public int getMaxPageSize() {
        return Optional.ofNullable(maxPageSize).orElse(1000);
    }

    @Override
    public int getBlacklistExpireAfterWriteMinutes() {
        return Optional.ofNullable(blacklistExpireAfterWriteMinutes).orElse(10);
    }

    public void setMaxPageSize(int maxPageSize) {
        this.maxPageSize = ConfigArgUtils.requirePositive(maxPageSize, "paging.max-page-size");
    }

    public void setBlacklistExpireAfterWriteMinutes(int blacklistExpireAfterWriteMinutes) {
        this.blacklistExpireAfterWriteMinutes = ConfigArgUtils.requirePositive(blacklistExpireAfterWriteMinutes,
                "paging.blacklist-expire-after-write-minutes");
    }

    @Override
    @Generated
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ConfigLdapPagingImpl other)) {
            return false;
        }
        if (!other.canEqual(this)) {
            return false;
        }
        if (getMaxPageSize() != other.getMaxPageSize()) {
            return false;
        }
        return getBlacklistExpireAfterWriteMinutes() == other.getBlacklistExpireAfterWriteMinutes();
    }

    @Generated
    protected boolean canEqual(final Object other) {
        return other instanceof ConfigLdapPagingImpl;
    }

    @Override
    @Generated
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + getMaxPageSize();
        result = result * PRIME + getBlacklistExpireAfterWriteMinutes();
        return result;
    }
}
