// Stand-in for the platform's metrics library: one feature-adoption sample.
package org.jalrenor.metrics.model;

import java.util.Map;

import lombok.Value;

@Value
public class TrackingSchema {
    String feature;
    String domain;
    String action;
    double value;
    boolean success;
    Map<String, String> labels;
}
