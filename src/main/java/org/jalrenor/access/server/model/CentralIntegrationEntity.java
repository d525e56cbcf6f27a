package org.jalrenor.access.server.model;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * A request to bind this tenant to a central integration of the given type.
 */
@Value
@Builder
@Jacksonized
public class CentralIntegrationEntity {
    String type;
    String state;
}
