package org.jalrenor.access.server.service.callhome.client;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * The usage report sent to Artifactory: one entry per feature.
 */
@Value
@Builder
public class AccessUsage {
    List<Feature> features;
}
