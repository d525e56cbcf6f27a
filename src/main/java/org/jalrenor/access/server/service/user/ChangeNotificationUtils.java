/*
 * Publishes Spring application events that describe changes to users, each pairing the old and new
 * user with a list of field-level diffs. The single-user method wraps one change in a
 * SecurityChanges event. The list overloads key both lists by username and hand off to the map
 * overload, which builds one SecurityChange per pre-update entry and publishes them together as
 * one event. Overloads without a change type default to update.
 */
package org.jalrenor.access.server.service.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserImpl;
import org.jalrenor.access.server.service.entity.BuilderUtils;
import org.jalrenor.access.server.service.security.SecurityChange;
import org.jalrenor.access.server.service.security.SecurityChangeType;
import org.jalrenor.access.server.service.security.SecurityChanges;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.jalrenor.common.config.diff.DataDiff;
import org.jalrenor.common.config.diff.DiffFunctions;
import org.jalrenor.common.config.diff.DiffMerger;
import org.springframework.context.ApplicationEventPublisher;

public abstract class ChangeNotificationUtils {

    /**
     * The private constructor, together with the abstract class, stops instances from being
     * created, so callers use only the static methods.
     */
    private ChangeNotificationUtils() {

    }

    public static void notifyOnUserChange(ApplicationEventPublisher eventPublisher,
                                          DiffFunctions diffFunctions,
                                          User oldEntity,
                                          User entity,
                                          SecurityChangeType changeType) {
        // On delete the old user fills the new-entity slot, so the event still carries user data.
        // The diff still uses the given entity, and a null entity makes the diff list null.
        User entityToSend = changeType == SecurityChangeType.delete ? oldEntity : entity;
        eventPublisher.publishEvent(new SecurityChanges(SecurityEntityType.users,
                changeType, oldEntity, entityToSend, getDiffs(
                diffFunctions, oldEntity, entity)
        ));
    }

    public static void notifyOnUsersChanges(ApplicationEventPublisher eventPublisher,
                                            DiffFunctions diffFunctions,
                                            Map<String, User> preUpdate,
                                            Map<String, User> postUpdate) {
        notifyOnUsersChanges(eventPublisher, diffFunctions, preUpdate, postUpdate, SecurityChangeType.update);
    }

    public static void notifyOnUsersChanges(ApplicationEventPublisher eventPublisher,
                                            DiffFunctions diffFunctions,
                                            Map<String, User> preUpdate,
                                            Map<String, User> postUpdate,
                                            SecurityChangeType changeType) {
        // Only keys in preUpdate are visited, so users present only in postUpdate produce no
        // change. An empty preUpdate still publishes an event, with an empty list.
        List<SecurityChange> securityChangesList = preUpdate.entrySet().stream()
                .map(userEntry -> {
                    // On delete the old user is diffed against an empty user, so the diff covers
                    // every populated field rather than coming back null because the user is
                    // missing from postUpdate.
                    User entityForDiff = changeType.equals(SecurityChangeType.delete)
                            ? UserImpl.emptyUser()
                            : postUpdate.get(userEntry.getKey());

                    // The new entity is looked up by the same key and is null when postUpdate
                    // lacks that username.
                    return new SecurityChange(SecurityEntityType.users, changeType,
                            userEntry.getValue(), postUpdate.get(userEntry.getKey()),
                            getDiffs(diffFunctions, userEntry.getValue(), entityForDiff));
                })
                .toList();
        eventPublisher.publishEvent(new SecurityChanges(securityChangesList));
    }

    public static void notifyOnUsersChanges(ApplicationEventPublisher eventPublisher,
                                            DiffFunctions diffFunctions,
                                            List<User> origUsers,
                                            List<User> updatedUsers) {
        notifyOnUsersChanges(eventPublisher, diffFunctions, origUsers, updatedUsers, SecurityChangeType.update);

    }

    public static void notifyOnUsersChanges(ApplicationEventPublisher eventPublisher,
                                            DiffFunctions diffFunctions,
                                            List<User> origUsers,
                                            List<User> updatedUsers,
                                            SecurityChangeType changeType) {

        // Collectors.toMap throws IllegalStateException if two users in the same list share a
        // username.
        HashMap<String, User> originalUsers = new HashMap<>(origUsers.stream()
                .collect(Collectors.toMap(User::getUsername, Function.identity())));
        HashMap<String, User> modifiedUsers = new HashMap<>(updatedUsers.stream()
                .collect(Collectors.toMap(User::getUsername, Function.identity())));

        notifyOnUsersChanges(eventPublisher, diffFunctions, originalUsers, modifiedUsers, changeType);
    }

    /**
     * Returns null, not an empty list, when either user is null. Both users are cast to UserImpl
     * so the diff runs on the concrete type's fields.
     */
    private static List<DataDiff<?>> getDiffs(DiffFunctions diffFunctions, User oldEntity, User entity) {
        return oldEntity == null || entity == null ? null : DiffMerger.diffToDataDiff(diffFunctions.diffFor(UserImpl.class,
                        BuilderUtils.castTo(oldEntity, UserImpl.class), BuilderUtils.castTo(entity, UserImpl.class))
                .getDiffs());
    }
}
