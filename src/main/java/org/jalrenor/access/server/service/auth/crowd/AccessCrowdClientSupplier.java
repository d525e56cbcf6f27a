package org.jalrenor.access.server.service.auth.crowd;

import com.atlassian.crowd.service.client.CrowdClient;

/**
 * The Crowd client of the current tenant, built from the Crowd setting.
 */
public interface AccessCrowdClientSupplier {

    CrowdClient getClient();

    boolean isEnabled();

    String getCookieName();
}
