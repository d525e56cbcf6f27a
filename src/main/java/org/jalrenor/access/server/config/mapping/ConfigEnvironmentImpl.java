/*
 * Holds the global and per-project environment limits: both read as DEFAULT_LIMIT while unset, and
 * each setter hands its value to ConfigArgUtils.requirePositive with its own configuration key,
 * storing what that call returns.
 */
package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.ConfigEnvironment;
import org.jalrenor.access.server.config.mutable.MutableConfigEnvironment;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@GenerateDiffFunction
@EqualsAndHashCode
public class ConfigEnvironmentImpl extends ConfigImplBase<ConfigEnvironment> implements MutableConfigEnvironment {
    /**
     * Shared fallback for both limits, so an unset global limit and an unset project limit each
     * read as 30.
     */
    public static final int DEFAULT_LIMIT = 30;
    private Integer globalLimit;
    private Integer projectLimit;

    @Override
    public int getGlobalLimit() {
        return Optional.ofNullable(globalLimit).orElse(DEFAULT_LIMIT);
    }

    @Override
    public int getProjectLimit() {
        return Optional.ofNullable(projectLimit).orElse(DEFAULT_LIMIT);
    }

    public void setGlobalLimit(Integer globalLimit) {
        this.globalLimit = ConfigArgUtils.requirePositive(globalLimit, "environments.global-limit");
    }

    public void setProjectLimit(Integer projectLimit) {
        this.projectLimit = ConfigArgUtils.requirePositive(projectLimit, "environments.project-limit");
    }
}
