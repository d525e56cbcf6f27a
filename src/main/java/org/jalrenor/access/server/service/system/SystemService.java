/*
 * Exposes this Access server's identity: its service id, node id and server name.
 */
package org.jalrenor.access.server.service.system;

import org.jalrenor.access.common.ServiceId;

/**
 * Identity of this Access server.
 */
public interface SystemService {

    ServiceId getAccessServiceId();

    String getAccessNodeId();

    String getAccessServerName();
}
