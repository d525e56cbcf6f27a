/*
 * Stores the global client-cache TTL in seconds as a primitive long and checks each value for
 * non-negativity when it is assigned.
 */
package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.ConfigClientCacheTtlSeconds;
import org.jalrenor.access.server.config.mutable.MutableConfigClientCacheConfigTtlSeconds;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

/**
 * Configures the cache Time-To-Live (in seconds)
 *
 * For example:
 *
 * <code>
 * client-cache:
 *  ttl-seconds:
 *      global: 30
 * </code>
 */
@EqualsAndHashCode
@GenerateDiffFunction
public class ConfigClientCacheTtlSecondsImpl extends ConfigImplBase<ConfigClientCacheTtlSeconds> implements MutableConfigClientCacheConfigTtlSeconds {
    /**
     * Primitive, so it starts at 0 rather than null, and getGlobal returns 0 until a value is set.
     */
    private long global;

    @Override
    public long getGlobal() {
        return Optional.of(global).orElse(0L);
    }

    public void setGlobal(long global) {
        // The value is passed through ConfigArgUtils.requireNonNegative, labelled with its YAML
        // key, before it is stored. A value such as 30 from the example above ends up here.
        this.global = ConfigArgUtils.requireNonNegative(global, "client-cache.ttl-seconds.global");
    }
}
