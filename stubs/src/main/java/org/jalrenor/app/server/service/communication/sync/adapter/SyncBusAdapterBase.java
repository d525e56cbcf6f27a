/* Stand-in for the maker's application library: sends a sync change to every valid node that should get it. */
package org.jalrenor.app.server.service.communication.sync.adapter;

import java.util.List;
import java.util.Map;

import org.jalrenor.app.server.service.communication.BusAdapterBase;
import org.jalrenor.app.server.service.communication.sync.SyncChange;

public abstract class SyncBusAdapterBase<S> extends BusAdapterBase<SyncChange, S> {

    protected abstract List<S> findAllServers();

    protected abstract boolean validateServer(S server);

    protected abstract boolean shouldPublishChange(SyncChange data, S server);

    @Override
    protected List<S> getValidServerUrls(List<S> serversOverride) {
        List<S> servers = serversOverride == null || serversOverride.isEmpty() ? findAllServers() : serversOverride;
        return servers.stream().filter(this::validateServer).toList();
    }

    /**
     * Nodes that should not get this change (e.g. too old for it) are left out of the result.
     */
    @Override
    public Map<S, Boolean> publishChange(SyncChange data, List<S> serversOverride) {
        return publishToServers(data, getValidServerUrls(serversOverride).stream()
                .filter(server -> shouldPublishChange(data, server))
                .toList());
    }
}
