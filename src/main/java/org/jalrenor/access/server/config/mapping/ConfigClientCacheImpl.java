/*
 * Groups the client-cache settings under a single nested TTL object that is created along with the
 * parent and handed out by its getter.
 */
package org.jalrenor.access.server.config.mapping;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.ConfigClientCache;
import org.jalrenor.access.server.config.mutable.MutableConfigClientCache;
import org.jalrenor.access.server.config.mutable.MutableConfigClientCacheConfigTtlSeconds;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

/**
 * Client cache configuration properties
 * <p>
 * Usage example:
 *
 * <pre>
 * <code>
 * client-cache:
 *   ttl-seconds:
 *     global: 30
 * </code>
 * </pre>
 */
@EqualsAndHashCode
@GenerateDiffFunction
public class ConfigClientCacheImpl extends ConfigImplBase<ConfigClientCache> implements MutableConfigClientCache {
    /**
     * Final and created eagerly, so getTtlSeconds never returns null and callers change TTLs in
     * place on this one instance. It also takes part in the Lombok-generated equals and hashCode.
     */
    private final ConfigClientCacheTtlSecondsImpl ttlSeconds = new ConfigClientCacheTtlSecondsImpl();

    @Override
    public MutableConfigClientCacheConfigTtlSeconds getTtlSeconds() {
        return ttlSeconds;
    }
}
