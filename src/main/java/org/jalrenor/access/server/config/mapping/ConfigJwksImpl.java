/*
 * Holds one nested cache settings object, created with the instance and kept in a final field.
 * getCache therefore returns the same object each time, and callers change its settings in place
 * instead of replacing it.
 */
package org.jalrenor.access.server.config.mapping;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.ConfigJwks;
import org.jalrenor.access.server.config.mutable.MutableConfigJwks;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@GenerateDiffFunction
@EqualsAndHashCode(callSuper = false)
public class ConfigJwksImpl extends ConfigImplBase<ConfigJwks> implements MutableConfigJwks {

    private final ConfigJwksCacheImpl cache = new ConfigJwksCacheImpl();

    @Override
    public ConfigJwksCacheImpl getCache() {
        return cache;
    }
}
