package org.jalrenor.access.server.model.project;

import lombok.Builder;
import lombok.Value;

/**
 * A membership query for a group; a blank role asks for any role.
 */
@Value
@Builder
public class GroupRequestEntity {
    String name;
    String role;
}
