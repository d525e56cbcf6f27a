package org.jalrenor.access.server.service.user;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;

/**
 * A user to create or replace. The password is in clear text; groups are group names; the realm is
 * internal unless another is given. With shouldInvite the new user is sent an invitation from the
 * given source.
 */
@Value
@Builder(toBuilder = true)
public class UserSpec {
    String username;
    String firstName;
    String lastName;
    String email;
    String password;
    @Builder.Default
    Realm realm = Realm.INTERNAL;
    UserStatus status;
    Collection<String> allowedIps;
    Map<String, CustomDatumSpec> customData;
    Set<String> groups;
    Boolean passwordExpired;
    boolean shouldInvite;
    String source;
}
