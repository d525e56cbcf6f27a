package org.jalrenor.access.server.model.project;

import java.util.Collection;

import lombok.Builder;
import lombok.Value;

/**
 * A membership query for a user; a blank role asks for any role. With groupsApply, memberships of
 * the user's groups (and of additionalGroups) count too.
 */
@Value
@Builder
public class UserRequestEntity {
    String name;
    String role;
    boolean groupsApply;
    Collection<String> additionalGroups;
}
