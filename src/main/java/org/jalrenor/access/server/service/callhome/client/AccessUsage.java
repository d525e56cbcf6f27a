package org.jalrenor.access.server.service.callhome.client;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * The usage report sent to the repository server: one entry per feature.
 */
@Value
@Builder
public class AccessUsage {
    List<Feature> features;
}
