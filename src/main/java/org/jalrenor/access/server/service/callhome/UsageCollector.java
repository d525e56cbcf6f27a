package org.jalrenor.access.server.service.callhome;

import org.jalrenor.access.server.service.callhome.client.Feature;

/**
 * Every implementation contributes one feature to the usage report, ordered there by feature id.
 */
public interface UsageCollector {

    /**
     * Returns feature usage information
     *
     * @return feature information
     */
    Feature collectUsage();
}
