// Stand-in for the platform's support-bundle library: the bundle part of a node manifest (its creation
// time written as ISO-8601 text, so any JSON mapper can write it).
package org.jalrenor.support.rest.model.manifest;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.time.ZonedDateTime;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class NodeManifestBundleInfo {
    String id;
    String name;
    String description;
    @JsonSerialize(using = ToStringSerializer.class)
    ZonedDateTime created;
    String status;
}
