/*
 * Static factory that builds Crowd client properties from the Crowd and proxy settings and returns
 * a new AccessCrowdClient.
 */
package org.jalrenor.access.server.service.auth.crowd;

import static lombok.AccessLevel.PRIVATE;

import com.atlassian.crowd.service.client.ClientPropertiesImpl;
import com.atlassian.crowd.service.client.CrowdClient;

import lombok.NoArgsConstructor;

import org.jalrenor.access.server.model.ProxySetting;
import org.jalrenor.access.server.model.authentication.CrowdSetting;
import org.jalrenor.access.server.utils.CrowdUtils;

@NoArgsConstructor(access = PRIVATE)
public final class CrowdClientSupplier {
    /**
     * Each call creates a new client. The returned object implements AutoCloseable, so the caller
     * has to close it.
     */
    public static CrowdClient getClient(final CrowdSetting crowdSetting, final ProxySetting proxySetting) {
        final ClientPropertiesImpl clientProperties = CrowdUtils.buildClientProps(crowdSetting, proxySetting);
        return new AccessCrowdClient(clientProperties, crowdSetting);
    }
}
