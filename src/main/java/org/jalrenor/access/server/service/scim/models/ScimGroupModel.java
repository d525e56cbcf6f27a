package org.jalrenor.access.server.service.scim.models;

import java.util.Set;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * A SCIM group to create: its display name (the group name), external id and members.
 */
@Value
@Builder
@Jacksonized
public class ScimGroupModel {
    String displayName;
    String externalId;
    Set<ScimGroupUser> members;

    /**
     * A member: the user name as value and as display name.
     */
    @Value
    @Builder
    @Jacksonized
    public static class ScimGroupUser {
        String value;
        String displayName;
    }
}
