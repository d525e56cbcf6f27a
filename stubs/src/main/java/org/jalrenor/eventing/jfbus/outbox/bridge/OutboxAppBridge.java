// Stand-in for the platform's eventing library: the host program's side of the outbox
// (implemented by the program).
package org.jalrenor.eventing.jfbus.outbox.bridge;

public interface OutboxAppBridge {
    OutboxDatabaseBridge getDatabaseBridge();
}
