/*
 * Builds a usage report by asking every injected UsageCollector for one Feature and returning them
 * in a single AccessUsage.
 */
package org.jalrenor.access.server.service.callhome;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.jalrenor.access.server.service.callhome.client.AccessUsage;
import org.jalrenor.access.server.service.callhome.client.Feature;
import org.springframework.stereotype.Service;

@Service
public class AccessUsageGatherer {

    private final List<UsageCollector> usageCollectors;

    public AccessUsageGatherer(List<UsageCollector> usageCollectors) {
        this.usageCollectors = usageCollectors;
    }

    public AccessUsage gather() {
        // Sorting by feature id gives a stable order regardless of the order in which collectors
        // are injected.
        List<Feature> features = usageCollectors.stream()
                .map(UsageCollector::collectUsage)
                .sorted(Comparator.comparing(Feature::getFeatureId))
                .collect(Collectors.toList());

        return AccessUsage.builder()
                .features(features)
                .build();
    }
}
