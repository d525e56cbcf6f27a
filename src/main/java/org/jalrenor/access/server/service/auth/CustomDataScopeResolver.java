/*
 * Contract that turns custom data on a user, on its groups or on named groups into scope strings,
 * returned as a Set or a List. It also maps each given user to a Boolean in one batch call.
 */
package org.jalrenor.access.server.service.auth;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jalrenor.access.server.model.User;

/**
 * Turns user and group custom data into token scopes.
 */
public interface CustomDataScopeResolver {

    Set<String> getUserCustomDataAsScopes(User user);

    List<String> getUserGroupsCustomDataAsEffectiveScopes(User user);

    List<String> getGroupsCustomDataAsEffectiveScopes(Collection<String> groupNames);

    Map<User, Boolean> batchIsAccessAdmin(List<User> users);
}
