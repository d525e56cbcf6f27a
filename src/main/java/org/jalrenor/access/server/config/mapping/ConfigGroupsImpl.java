/*
 * Holds the group cache settings as one nested section created with the instance; getCache returns
 * that same object through its mutable interface, so edits made through it stay in this
 * configuration.
 */
package org.jalrenor.access.server.config.mapping;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.ConfigGroups;
import org.jalrenor.access.server.config.mutable.MutableConfigGroupCache;
import org.jalrenor.access.server.config.mutable.MutableConfigGroups;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

/**
 * Equality rests only on the cache field, leaving base-class state out.
 */
@EqualsAndHashCode(callSuper = false)
@GenerateDiffFunction
public class ConfigGroupsImpl extends ConfigImplBase<ConfigGroups> implements MutableConfigGroups {
    private final ConfigGroupCacheImpl cache = new ConfigGroupCacheImpl();

    @Override
    public MutableConfigGroupCache getCache() {
        return cache;
    }

}
