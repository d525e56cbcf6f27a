package org.jalrenor.access.server.service.user;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;

/**
 * Criteria of a user listing: realm, status, a name (or, with matchNameOrEmail, name or e-mail)
 * pattern, and admins only. Unset criteria match all.
 */
@Value
@Builder
public class FindAllUsersFilter {
    Realm realm;
    UserStatus status;
    String nameOrEmailPattern;
    boolean matchNameOrEmail;
    boolean onlyAdmin;
}
