/*
 * Wraps one nested cache settings object, built with the instance and kept in a final field.
 * getCache returns that same object each time, so callers adjust it in place. Equality covers only
 * that cache field.
 */
package org.jalrenor.access.server.config.mapping;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.ConfigSamlRequest;
import org.jalrenor.access.server.config.mutable.MutableConfigSamlRequest;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@GenerateDiffFunction
@EqualsAndHashCode(callSuper = false)
public class ConfigSamlRequestImpl extends ConfigImplBase<ConfigSamlRequest> implements MutableConfigSamlRequest {

    private final ConfigSamlRequestCacheImpl cache = new ConfigSamlRequestCacheImpl();

    @Override
    public ConfigSamlRequestCacheImpl getCache() {
        return cache;
    }
}
