package org.jalrenor.access.server.service.user;

import lombok.Builder;
import lombok.Value;

/**
 * The outcome of inviting one user.
 */
@Value
@Builder
public class UserInviteRecord {
    String username;
    boolean success;
    String errorMsg;
}
