package org.jalrenor.access.server.service.scim.models;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * A SCIM resource type (User or Group) and where it is served.
 */
@Value
@Builder(toBuilder = true)
public class ScimResourceTypeModel {
    List<String> schemas;
    String id;
    String name;
    String endpoint;
    String description;
    String schemaUrn;
    ScimMeta meta;

    @Value
    public static class ScimMeta {
        String resourceType;
        String location;
    }
}
