/* Stand-in for the maker's application library: sends sync changes to the cluster nodes. */
package org.jalrenor.app.server.service.communication.sync.adapter;

import java.util.Map;

import org.jalrenor.app.server.service.communication.sync.SyncChange;

public interface SyncBusAdapter<S> {

    /**
     * @return each node the change was meant for, mapped to whether it took the change
     */
    Map<S, Boolean> publishChange(SyncChange data);
}
