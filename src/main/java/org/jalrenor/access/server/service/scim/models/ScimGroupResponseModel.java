package org.jalrenor.access.server.service.scim.models;

import java.util.Set;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * A SCIM group as a whole: id, display name (the group name), external id and members.
 */
@Value
@Builder
@Jacksonized
public class ScimGroupResponseModel {
    String id;
    String displayName;
    String externalId;
    Set<ScimGroupModel.ScimGroupUser> members;
}
