/*
 * Wraps the users-cache settings. The cache bean is created with this object and never replaced.
 * getCache hands out that same mutable instance, so callers change its settings in place.
 */
package org.jalrenor.access.server.config.mapping;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.ConfigUsers;
import org.jalrenor.access.server.config.mutable.MutableConfigUsers;
import org.jalrenor.access.server.config.mutable.MutableConfigUsersCache;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@EqualsAndHashCode
@GenerateDiffFunction
public class ConfigUsersImpl extends ConfigImplBase<ConfigUsers> implements MutableConfigUsers {
    private final ConfigUsersCacheImpl cache = new ConfigUsersCacheImpl();

    @Override
    public MutableConfigUsersCache getCache() {
        return cache;
    }
}
