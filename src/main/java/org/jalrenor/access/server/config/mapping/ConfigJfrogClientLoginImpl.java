package org.jalrenor.access.server.config.mapping;

import lombok.Generated;

import org.jalrenor.access.server.config.immutable.ConfigJfrogClientLogin;
import org.jalrenor.access.server.config.mutable.MutableConfigJfrogClientLogin;
import org.jalrenor.access.server.config.mutable.MutableConfigJfrogClientLoginCache;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@GenerateDiffFunction
public class ConfigJfrogClientLoginImpl extends ConfigImplBase<ConfigJfrogClientLogin> implements MutableConfigJfrogClientLogin {

    private final ConfigJfrogClientLoginCacheImpl cache = new ConfigJfrogClientLoginCacheImpl();

    @Override
    public MutableConfigJfrogClientLoginCache getCache() {
        return cache;
    }

    @Override
    @Generated
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ConfigJfrogClientLoginImpl other)) {
            return false;
        }
        if (!other.canEqual(this)) {
            return false;
        }
        Object thisCache = getCache();
        Object otherCache = other.getCache();
        return thisCache == null ? otherCache == null : thisCache.equals(otherCache);
    }

    @Generated
    protected boolean canEqual(final Object other) {
        return other instanceof ConfigJfrogClientLoginImpl;
    }

    @Override
    @Generated
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        Object thisCache = getCache();
        result = result * PRIME + (thisCache == null ? 43 : thisCache.hashCode());
        return result;
    }
}
