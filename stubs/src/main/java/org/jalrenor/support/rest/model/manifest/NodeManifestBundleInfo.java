// Stand-in for the platform's support-bundle library: the bundle part of a node manifest.
package org.jalrenor.support.rest.model.manifest;

import java.time.ZonedDateTime;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class NodeManifestBundleInfo {
    String id;
    String name;
    String description;
    ZonedDateTime created;
    String status;
}
