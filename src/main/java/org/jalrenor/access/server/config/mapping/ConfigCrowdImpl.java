/*
 * Holds crowd settings: the group batch size, whether validation factors are enabled, and a cache
 * expiry in seconds. Fields stay null until set, and each getter substitutes a default of 1000,
 * false or 300.
 */
package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.ConfigCrowd;
import org.jalrenor.access.server.config.mutable.MutableConfigCrowd;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@EqualsAndHashCode(callSuper = false)
@GenerateDiffFunction
public class ConfigCrowdImpl extends ConfigImplBase<ConfigCrowd> implements MutableConfigCrowd {

    private Integer groupBatchSize;
    private Boolean validationFactorsEnabled;
    private Integer cacheExpirySecs;

    @Override
    public int getGroupBatchSize() {
        // The filter also sends a stored zero or negative size to the default: 0 reads as 1000,
        // while 250 reads as 250.
        return Optional.ofNullable(groupBatchSize)
                .filter(size -> size > 0)
                .orElse(1000);
    }

    public void setGroupBatchSize(Integer batchSize) {
        this.groupBatchSize = ConfigArgUtils.requirePositive(batchSize, "crowd.group_batch_size");
    }

    @Override
    public boolean getValidationFactorsEnabled() {
        return Optional.ofNullable(validationFactorsEnabled).orElse(false);
    }

    @Override
    public int getCacheExpirySecs() {
        return Optional.ofNullable(cacheExpirySecs).orElse(300);
    }

    public void setValidationFactorsEnabled(Boolean validationFactors) {
        validationFactorsEnabled = validationFactors;
    }

    /**
     * The primitive parameter means null cannot reach this setter, so once set, the expiry cannot
     * be returned to the 300 default through it.
     */
    public void setCacheExpirySecs(int cacheExpirySeconds) {
        cacheExpirySecs = ConfigArgUtils.requirePositive(cacheExpirySeconds, "crowd.cache-expiry-secs");
    }
}
