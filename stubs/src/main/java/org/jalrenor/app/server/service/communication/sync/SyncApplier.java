/* Stand-in for the maker's application library: applies received sync changes of one type. */
package org.jalrenor.app.server.service.communication.sync;

public interface SyncApplier {

    void applyChange(Object data);

    SyncChangeType getType();
}
