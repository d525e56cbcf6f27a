/*
 * Contract for filters that decide, per recipient server name, whether a federation change should
 * be sent to that server.
 */
package org.jalrenor.access.server.service.communication.federation.provider.filter;

import org.jalrenor.access.server.service.communication.federation.FederationChange;

public interface ServerFederationFilter {
    boolean shouldFederate(FederationChange change, String recipientServer);
}
