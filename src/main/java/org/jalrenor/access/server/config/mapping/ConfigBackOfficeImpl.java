package org.jalrenor.access.server.config.mapping;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.Generated;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.config.immutable.ConfigBackOffice;
import org.jalrenor.access.server.config.immutable.ConfigTokenCache;
import org.jalrenor.access.server.config.mutable.MutableConfigBackOffice;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@GenerateDiffFunction
public class ConfigBackOfficeImpl extends ConfigImplBase<ConfigBackOffice> implements MutableConfigBackOffice {
    private List<String> keyIds;
    private String issuerId;
    private ConfigBacOfficeTokenCacheImpl cache = new ConfigBacOfficeTokenCacheImpl();

    @Override
    public List<String> getKeyIds() {
        return Optional.ofNullable(keyIds).orElse(Collections.emptyList());
    }

    @Override
    public String getIssuerId() {
        return Optional.ofNullable(issuerId).orElse("");
    }

    public void setKeyIds(List<String> backOfficeCertKeysIds) {
        this.keyIds = ConfigArgUtils.requireSatisfies(
                l -> l == null || l.stream().noneMatch(StringUtils::isBlank),
                backOfficeCertKeysIds,
                "back-office-keys should not contain any empty item");
    }

    public void setIssuerId(String issuerId) {
        this.issuerId = issuerId;
    }

    @Override
    public ConfigTokenCache getCache() {
        return cache;
    }

    @Override
    @Generated
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ConfigBackOfficeImpl other)) {
            return false;
        }
        if (!other.canEqual(this)) {
            return false;
        }
        Object this$keyIds = getKeyIds();
        Object other$keyIds = other.getKeyIds();
        if (this$keyIds == null ? other$keyIds != null : !this$keyIds.equals(other$keyIds)) {
            return false;
        }
        Object this$issuerId = getIssuerId();
        Object other$issuerId = other.getIssuerId();
        if (this$issuerId == null ? other$issuerId != null : !this$issuerId.equals(other$issuerId)) {
            return false;
        }
        Object this$cache = getCache();
        Object other$cache = other.getCache();
        if (this$cache == null ? other$cache != null : !this$cache.equals(other$cache)) {
            return false;
        }
        return true;
    }

    @Generated
    protected boolean canEqual(final Object other) {
        return other instanceof ConfigBackOfficeImpl;
    }

    @Override
    @Generated
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        Object $keyIds = getKeyIds();
        result = result * PRIME + ($keyIds == null ? 43 : $keyIds.hashCode());
        Object $issuerId = getIssuerId();
        result = result * PRIME + ($issuerId == null ? 43 : $issuerId.hashCode());
        Object $cache = getCache();
        result = result * PRIME + ($cache == null ? 43 : $cache.hashCode());
        return result;
    }
}
