package org.jalrenor.access.server.service.metrics;

import java.util.Map;

/**
 * The usage (feature adoption) reporter.
 */
public interface FeatureAdoptionService {

    void trackAdoption(String feature, String action, boolean success, Map<String, String> labels);
}
