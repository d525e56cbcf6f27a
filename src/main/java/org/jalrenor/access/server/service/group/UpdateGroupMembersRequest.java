package org.jalrenor.access.server.service.group;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;

/**
 * The users to add to a group and to remove from it, by name.
 */
@Data
public class UpdateGroupMembersRequest {
    private Set<String> add = new HashSet<>();
    private Set<String> remove = new HashSet<>();
}
