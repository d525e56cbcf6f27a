/*
 * Holds the cache size limit for multi-tenant use. The getter falls back to DEFAULT_MAXIMUM_SIZE
 * (500) while the field is still null.
 */
package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.ConfigMultiTenant;
import org.jalrenor.access.server.config.mutable.MutableConfigMultiTenant;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@EqualsAndHashCode(callSuper = false)
@GenerateDiffFunction
public class ConfigMultiTenantImpl extends ConfigImplBase<ConfigMultiTenant> implements MutableConfigMultiTenant {
    public static final int DEFAULT_MAXIMUM_SIZE = 500;
    private Integer maximumCacheSize;

    @Override
    public int getMaximumCacheSize() {
        return Optional.ofNullable(maximumCacheSize).orElse(DEFAULT_MAXIMUM_SIZE);
    }

    /**
     * The parameter is a primitive int, so once a value is set it cannot go back to null. The
     * value is passed through requirePositive, with the config key naming it.
     */
    public void setMaximumCacheSize(int size) {
        this.maximumCacheSize = ConfigArgUtils.requirePositive(size, "multi-tenant.maximum-cache-size");
    }
}
