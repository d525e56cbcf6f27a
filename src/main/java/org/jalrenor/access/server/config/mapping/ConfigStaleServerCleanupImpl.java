package org.jalrenor.access.server.config.mapping;

import java.util.concurrent.TimeUnit;

import lombok.Generated;

import org.jalrenor.access.server.config.immutable.ConfigStaleServerCleanup;
import org.jalrenor.access.server.config.mutable.MutableConfigStaleServerCleanup;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

import static java.util.Optional.ofNullable;

@GenerateDiffFunction
public class ConfigStaleServerCleanupImpl extends ConfigImplBase<ConfigStaleServerCleanup> implements MutableConfigStaleServerCleanup {

    private Integer considerStaleSeconds;

    @Override
    public Integer getConsiderStaleSeconds() {
        return ofNullable(considerStaleSeconds)
                .orElseGet(() -> (int) TimeUnit.HOURS.toSeconds(2));
    }

    public void setConsiderStaleSeconds(Integer seconds) {
        this.considerStaleSeconds = seconds;
    }

    @Override
    @Generated
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ConfigStaleServerCleanupImpl other) || !other.canEqual(this)) {
            return false;
        }
        Object thisStaleSeconds = getConsiderStaleSeconds();
        Object otherStaleSeconds = other.getConsiderStaleSeconds();
        return thisStaleSeconds == null ? otherStaleSeconds == null : thisStaleSeconds.equals(otherStaleSeconds);
    }

    @Generated
    protected boolean canEqual(final Object other) {
        return other instanceof ConfigStaleServerCleanupImpl;
    }

    @Override
    @Generated
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        Object staleSeconds = getConsiderStaleSeconds();
        result = result * PRIME + (staleSeconds == null ? 43 : staleSeconds.hashCode());
        return result;
    }

}
