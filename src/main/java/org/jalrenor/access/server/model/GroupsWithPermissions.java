package org.jalrenor.access.server.model;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * A page of group search results; cursor is the name to continue after ("" when there is none).
 */
@Value
@Builder
public class GroupsWithPermissions {
    List<GroupWithPermissions> groups;
    String cursor;
}
