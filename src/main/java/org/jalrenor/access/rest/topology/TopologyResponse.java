/*
 * Immutable JSON wrapper around the node list, which Jackson builds through the builder.
 */
package org.jalrenor.access.rest.topology;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * The topology: its service nodes.
 */
@Value
@Builder
@Jacksonized
public class TopologyResponse {
    List<ServiceInfoResponse> services;
}
