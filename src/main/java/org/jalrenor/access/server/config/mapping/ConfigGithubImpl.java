/*
 * Holds one GitHub setting, the PR threshold, which reads as 300 until set and is passed through
 * ConfigArgUtils.requirePositive under security.github.pr-threshold when it is.
 */
package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.ConfigGithub;
import org.jalrenor.access.server.config.mutable.MutableConfigGithub;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@GenerateDiffFunction
@EqualsAndHashCode
public class ConfigGithubImpl extends ConfigImplBase<ConfigGithub> implements MutableConfigGithub {
    Integer prThreshold;

    /**
     * The int argument is boxed into the nullable field, so once this runs the 300 fallback in the
     * getter no longer applies.
     */
    public void setPrThreshold(int prThreshold) {
        this.prThreshold = ConfigArgUtils.requirePositive(prThreshold, "security.github.pr-threshold");
    }

    @Override
    public int getPrThreshold() {
        return Optional.ofNullable(prThreshold).orElse(300);
    }
}
