/* Stand-in for the maker's application library: marks the reply of a sync call. */
package org.jalrenor.app.server.service.communication.sync;

public interface SyncResponse {
}
