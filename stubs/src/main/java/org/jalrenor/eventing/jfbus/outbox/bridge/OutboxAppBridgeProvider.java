// Stand-in for the platform's eventing library: gives the outbox the bridge of a tenant and the
// list of tenants to flush (implemented by the program).
package org.jalrenor.eventing.jfbus.outbox.bridge;

import java.util.List;

public interface OutboxAppBridgeProvider {
    OutboxAppBridge getBridge(String tenant);

    List<String> getAllTenants();
}
