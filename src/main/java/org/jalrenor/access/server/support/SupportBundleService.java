package org.jalrenor.access.server.support;

import org.jalrenor.support.rest.model.SupportBundleConfig;

/**
 * Builds support bundles of this node: logs, thread dumps, system info and configuration.
 */
public interface SupportBundleService {

    SupportBundleResponseContext generate(SupportBundleConfig bundleInfo, String customNodeId, String serviceId);

    /**
     * Deletes the bundle archive; false when it could not be deleted.
     */
    boolean delete(String bundleId);
}
