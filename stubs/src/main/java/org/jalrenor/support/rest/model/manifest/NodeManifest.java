// Stand-in for the platform's support-bundle library: node_manifest.json of a bundle (which
// product, service and node wrote it, and the bundle info).
package org.jalrenor.support.rest.model.manifest;

import lombok.Value;

@Value
public class NodeManifest {
    String product;
    String microservice;
    String version;
    String serviceId;
    String nodeId;
    NodeManifestBundleInfo bundleInfo;
}
