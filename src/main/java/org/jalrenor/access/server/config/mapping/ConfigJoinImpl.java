package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import lombok.Generated;

import org.jalrenor.access.server.config.immutable.ConfigJoin;
import org.jalrenor.access.server.config.mutable.MutableConfigJoin;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@GenerateDiffFunction
public class ConfigJoinImpl extends ConfigImplBase<ConfigJoin> implements MutableConfigJoin {

    private Integer routerCheckUrlTimeoutMillis;

    @Override
    public int getRouterCheckUrlTimeoutMillis() {
        return Optional.ofNullable(routerCheckUrlTimeoutMillis).orElse(3000);
    }

    public void setRouterCheckUrlTimeoutMillis(Integer timeoutMillis) {
        this.routerCheckUrlTimeoutMillis = ConfigArgUtils.requirePositive(timeoutMillis,
                "cluster.join.router-check-url-timeout-millis");
    }

    @Override
    @Generated
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ConfigJoinImpl other)) {
            return false;
        }
        if (!other.canEqual(this)) {
            return false;
        }
        return getRouterCheckUrlTimeoutMillis() == other.getRouterCheckUrlTimeoutMillis();
    }

    @Generated
    protected boolean canEqual(final Object other) {
        return other instanceof ConfigJoinImpl;
    }

    @Override
    @Generated
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + getRouterCheckUrlTimeoutMillis();
        return result;
    }

}
