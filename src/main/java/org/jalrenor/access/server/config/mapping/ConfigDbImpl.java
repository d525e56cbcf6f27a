/*
 * Holds database settings bound from configuration: each field stays null until its setter runs,
 * and each getter swaps null for a fixed default, so readers get a primitive whether or not the
 * setting was given. The batch size goes through ConfigArgUtils.requirePositive under the key
 * db.batch-size and is stored as that call returns it, while the two flags are stored as given.
 */
package org.jalrenor.access.server.config.mapping;

import java.util.Objects;
import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.mutable.MutableConfigDb;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@GenerateDiffFunction
@EqualsAndHashCode
public class ConfigDbImpl extends ConfigImplBase<ConfigDbImpl> implements MutableConfigDb {
    private Integer batchSize;
    private Boolean startupCheckEnabled;
    private Boolean failReadinessIfReadOnly;

    public void setBatchSize(Integer batchSize) {
        this.batchSize = ConfigArgUtils.requirePositive(batchSize, "db.batch-size");
    }

    public void setStartupCheckEnabled(boolean startupCheckEnabled) {
        this.startupCheckEnabled = startupCheckEnabled;
    }

    public int getBatchSize() {
        // An unset batch size reads as 100; a stored value is returned unboxed.
        return Objects.isNull(batchSize) ? 100 : batchSize;
    }

    @Override
    public boolean getStartupCheckEnabled() {
        return Objects.isNull(startupCheckEnabled) ? true : startupCheckEnabled;
    }

    @Override
    public boolean getFailReadinessIfReadOnly() {
        return Optional.ofNullable(failReadinessIfReadOnly).orElse(false);
    }

    public void setFailReadinessIfReadOnly(boolean readyWhenReadOnly) {
        failReadinessIfReadOnly = readyWhenReadOnly;
    }
}
