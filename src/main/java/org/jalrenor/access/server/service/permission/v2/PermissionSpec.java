package org.jalrenor.access.server.service.permission.v2;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.model.v2.permission.Resource;

/**
 * A v2 permission as given by a caller: its name and its resources keyed by resource type.
 */
@Value
@Builder(toBuilder = true)
public class PermissionSpec {
    String name;
    String description;
    String realm;
    Map<String, Resource> resources;
}
