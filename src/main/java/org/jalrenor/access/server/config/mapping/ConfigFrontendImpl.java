package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import lombok.Generated;

import org.jalrenor.access.server.config.mutable.MutableConfigFrontend;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@GenerateDiffFunction
public class ConfigFrontendImpl extends ConfigImplBase<ConfigFrontendImpl> implements MutableConfigFrontend {

    private static final String SERVE_STATICS_FROM_ACCESS_ENABLED = "frontend.serve-statics";
    private Boolean serveStatics;

    public boolean getServeStatics() {
        return Optional.ofNullable(serveStatics).orElse(true);
    }

    // A null value falls back to the system property, defaulting to true
    public void setServeStatics(Boolean serveStatics) {
        this.serveStatics = Optional.ofNullable(serveStatics).orElse(ConfigArgUtils.getSystemPropertyOrValue(SERVE_STATICS_FROM_ACCESS_ENABLED,true));
    }

    @Override
    @Generated
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ConfigFrontendImpl other)) {
            return false;
        }
        if (!other.canEqual(this)) {
            return false;
        }
        if (getServeStatics() != other.getServeStatics()) {
            return false;
        }
        return true;
    }

    @Generated
    protected boolean canEqual(final Object other) {
        return other instanceof ConfigFrontendImpl;
    }

    @Override
    @Generated
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        result = result * 59 + (getServeStatics() ? 79 : 97);
        return result;
    }
}
