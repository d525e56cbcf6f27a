package org.jalrenor.access.server.service.permission;

import lombok.Data;

import org.jalrenor.access.common.ResourceType;

/**
 * A legacy permission as given by a caller. The name is generated from the display name and the
 * resource type when it is left blank.
 */
@Data
public class PermissionSpec {
    private String name;
    private String displayName;
    private ResourceType resourceType;
    private String serviceId;
    private String customData;
    private PermissionActionsSpec actions;

    public PermissionSpec name(String name) {
        this.name = name;
        return this;
    }
}
