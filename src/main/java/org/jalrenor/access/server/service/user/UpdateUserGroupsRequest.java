package org.jalrenor.access.server.service.user;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

/**
 * The groups to add a user to and to remove it from, by name.
 */
@Value
@Builder
public class UpdateUserGroupsRequest {
    @Builder.Default
    Set<String> add = Set.of();
    @Builder.Default
    Set<String> remove = Set.of();
}
