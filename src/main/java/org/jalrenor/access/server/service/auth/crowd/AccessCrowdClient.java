/*
 * A Crowd REST client that keeps the CrowdSetting it was built from and can be closed with
 * try-with-resources.
 */
package org.jalrenor.access.server.service.auth.crowd;

import com.atlassian.crowd.integration.rest.service.BasicAuthRestExecutor;
import com.atlassian.crowd.integration.rest.service.RestCrowdClient;
import com.atlassian.crowd.service.client.ClientPropertiesImpl;

import lombok.Getter;

import org.jalrenor.access.server.model.authentication.CrowdSetting;

public class AccessCrowdClient extends RestCrowdClient implements AutoCloseable {

    @Getter
    private final CrowdSetting crowdSetting;

    public AccessCrowdClient(final ClientPropertiesImpl clientProperties, final CrowdSetting crowdSetting) {
        // Uses a basic auth executor over the HTTP client that AccessCrowdHttpClientProvider
        // builds from the same client properties.
        super(BasicAuthRestExecutor.createFrom(clientProperties, new AccessCrowdHttpClientProvider().getClient(clientProperties)));
        this.crowdSetting = crowdSetting;
    }

    @Override
    public void close() throws Exception {
        // Closing delegates to shutdown, so a try-with-resources block ends the client's
        // lifecycle.
        this.shutdown();
    }
}
