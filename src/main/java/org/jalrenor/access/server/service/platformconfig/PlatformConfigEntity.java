/*
 * Immutable form of a platform configuration with a text payload, sitting between the stored
 * record and the protobuf model; Jackson writes its properties in snake case, so configKey appears
 * as config_key.
 */
package org.jalrenor.access.server.service.platformconfig;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.FieldDefaults;

@Value
@Builder(toBuilder = true)
@FieldDefaults(makeFinal = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class PlatformConfigEntity {
    String configKey;
    String config;
    boolean secret;
    long revision;
    long created;
    long modified;
}
