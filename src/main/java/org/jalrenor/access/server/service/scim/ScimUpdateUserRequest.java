package org.jalrenor.access.server.service.scim;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;

/**
 * The user fields a SCIM user PATCH changes; unset fields stay as they are.
 */
@Value
@Builder
public class ScimUpdateUserRequest {
    Realm realm;
    UserStatus status;
    String email;
}
