package org.jalrenor.access.server.model;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * A group in a group search result, with the names of the permissions that grant it actions.
 */
@Value
@Builder
public class GroupWithPermissions {
    String name;
    boolean autoJoin;
    /**
     * True when the group comes from an external realm.
     */
    boolean external;
    boolean adminPrivileges;
    List<String> permissions;
}
