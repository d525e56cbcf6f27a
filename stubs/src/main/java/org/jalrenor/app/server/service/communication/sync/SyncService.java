/* Stand-in for the maker's application library: publishes local changes to, and applies changes from, the cluster nodes. */
package org.jalrenor.app.server.service.communication.sync;

import java.util.List;

public interface SyncService {

    void onSyncChange(SyncChange data);

    void publishChange(SyncChange data);

    /**
     * @return whether the change was applied
     */
    Boolean applyChangeOnServer(SyncChange data);

    /**
     * The remote calls this service serves.
     */
    List<RpcHandler<SyncChange>> handlers();
}
