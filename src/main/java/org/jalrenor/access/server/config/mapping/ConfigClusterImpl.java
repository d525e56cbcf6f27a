/*
 * Holds a cluster configuration's sync and join sections, each created once with the instance and
 * never reassigned; the getters return those same mutable objects, so callers edit settings in
 * place.
 */
package org.jalrenor.access.server.config.mapping;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.ConfigCluster;
import org.jalrenor.access.server.config.mutable.MutableConfigCluster;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

/**
 * Equality and hash compare only the sync and join fields and ignore base-class state.
 */
@EqualsAndHashCode(callSuper = false)
@GenerateDiffFunction
public class ConfigClusterImpl extends ConfigImplBase<ConfigCluster> implements MutableConfigCluster {

    private final ConfigSyncImpl sync = new ConfigSyncImpl();
    private final ConfigJoinImpl join = new ConfigJoinImpl();

    @Override
    public ConfigSyncImpl getSync() {
        return sync;
    }

    @Override
    public ConfigJoinImpl getJoin() {
        return join;
    }

}
