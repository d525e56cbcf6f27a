/*
 * Applies user changes received through federation to local user storage, and gives the shared
 * base class its user-specific reads and writes. New users are created, existing ones are either
 * overwritten or merged with the stored copy, and deletions go by username. Every create or update
 * first resolves the user's group names through the group id cache, and throws
 * EntityMissingDependenciesException when a group has no id. The merge path picks the password
 * with the newer last-modified time, rebuilds the groups from the change's diff, takes the larger
 * modified time and keeps the stored copy's cluster-local custom data. Users whose write hits an
 * optimistic lock are handed back to the caller.
 */
package org.jalrenor.access.server.service.communication.federation.applier;

import com.nimbusds.jose.util.Pair;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.jalrenor.access.model.UserSort;
import org.jalrenor.access.server.exception.OptimisticLockException;
import org.jalrenor.access.server.model.CustomData;
import org.jalrenor.access.server.model.CustomDataImpl;
import org.jalrenor.access.server.model.CustomDatum;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.model.UserImpl;
import org.jalrenor.access.server.model.mapping.cache.GroupCachingRepo;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.communication.federation.exception.EntityMissingDependenciesException;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.db.UserStorageService;
import org.jalrenor.access.server.service.user.FindAllUsersFilter;
import org.jalrenor.common.config.diff.DataDiff;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@SuppressWarnings("OptionalUsedAsFieldOrParameterType")
@Component
public class UserFederationProvider extends FederationProviderBase<User> {
    /**
     * Prefix of diff field names that concern group membership. Any field starting with it counts
     * as a group change, and per-group fields add a » separator after it.
     */
    private static final String GROUPS_FIELD_NAME = "groups";
    /**
     * Diff field name that marks a password change; it is compared for exact equality, not as a
     * prefix.
     */
    private static final String USER_PASSWORD_FIELD_NAME = "password";

    private static final Logger log = LoggerFactory.getLogger(UserFederationProvider.class);

    private final UserStorageService userStorageService;
    /**
     * Resolves group names to optional ids; an empty id means the group is unknown here, which
     * blocks the user's write.
     */
    private final GroupCachingRepo groupsIdCache;

    @Autowired
    public UserFederationProvider(UserStorageService userStorageService,
                                  AccessInternalConfigurationService configurationService,
                                  GroupCachingRepo groupsIdCache) {
        // Gives the base class the username as the key extractor and the modified time as the
        // timestamp getter.
        super(configurationService, User.class, UserImpl.class, User::getUsername, User::getModified, true, Collections.emptySet());
        this.userStorageService = userStorageService;
        this.groupsIdCache = groupsIdCache;
    }

    @Override
    public FederationEntityType getType() {
        return FederationEntityType.users;
    }


    @Override
    protected void deleteEntity(User entity) {
        userStorageService.deleteUserByUsername(entity.getUsername());
    }

    @Override
    protected void createNotExisting(List<User> notExistEntities, Map<String, User> dbEntities) {
        // Each user is stored with its own incoming created and modified times, not local ones. A
        // missing group throws before the write and propagates out of the loop.
        notExistEntities.forEach(user -> verifyDependenciesAndApply(user, u -> userStorageService.createUser(u, u.getCreated(), u.getModified())));
    }

    /**
     * Updates the users, keeping the cluster-local custom data of the db entities.
     */
    @Override
    protected void updateExisting(List<DbEntityWithFederationChange<User>> existEntities) {
        // Each change is rebuilt from the incoming user plus the stored copy's cluster-local
        // custom data, checked for groups and written. Null is passed as the third updateUser
        // argument, where the merge path passes the stored modified time.
        existEntities.stream()
                .map(this::keepRelevantUserProperties)
                .map(UserImpl.Builder::build)
                .forEach(user -> verifyDependenciesAndApply(user, u -> userStorageService.updateUser(u, u.getModified(), null)));
    }

    private UserImpl.Builder keepRelevantUserProperties(DbEntityWithFederationChange<User> change) {
        User newUser = change.getEntity();
        User currentUser = change.getDbEntity();
        return UserImpl.buildFrom(newUser)
                .customData(getCustomData(newUser.getCustomData(), currentUser.getCustomData()));
    }

    @Override
    protected List<User> updateExistingWithMerge(List<DbEntityWithFederationChange<User>> existChanges) {
        // Pairs each merged user with the stored copy's modified time, which updateUser receives
        // as its third argument. The resulting list holds null for each successful write and the
        // username for each write that raised OptimisticLockException; a missing-group exception
        // is not caught here and leaves the method.
        List<String> failedUsers = existChanges.stream()
                .map(change -> Pair.of(mergeAndUpdateUser(change), change.getDbEntity().getModified()))
                .map(pair -> verifyDependenciesAndApplyWithOptimisticLock(pair.getLeft(),
                        u -> userStorageService.updateUser(u, u.getModified(), pair.getRight())))
                .toList();

        // Maps the failed usernames back to their changes and returns the incoming, unmerged
        // entities of those changes. The null entries from successful writes never equal a
        // username.
        return existChanges.stream()
                .filter(change -> failedUsers.contains(change.getDbEntity().getUsername()))
                .map(DbEntityWithFederationChange::getEntity)
                .toList();
    }

    /**
     * Builds, without storing, the user that results from merging an incoming change into the
     * stored copy; any field not set below comes from the incoming user.
     */
    protected User mergeAndUpdateUser(DbEntityWithFederationChange<User> change) {
        log.debug("federation: mergeAndUpdateUser: {}", change);

        User newUser = change.getEntity();
        User currentUser = change.getDbEntity();

        boolean shouldMergePassword = isPasswordChanged(change);
        // The incoming password wins only when the diff names the password field and its
        // last-modified time is not older. Example: incoming 200 against stored 150 keeps the
        // incoming password and 200; incoming 100 against stored 150 keeps the stored password and
        // 150; equal times favour the incoming one.
        boolean shouldKeepNewPassword = shouldMergePassword &&
                newUser.getPasswordLastModified() >= currentUser.getPasswordLastModified();

        // Modified takes the larger of the two times, e.g. 300 from incoming 250 and stored 300,
        // so the merged record is never older than either side.
        return UserImpl.buildFrom(newUser)
                .password(getPassword(change, shouldKeepNewPassword))
                .passwordLastModified(getPasswordLastModified(change, shouldKeepNewPassword))
                .groups(getMergedGroups(change, currentUser))
                .modified(Math.max(newUser.getModified(), currentUser.getModified()))
                .customData(getCustomData(newUser.getCustomData(), currentUser.getCustomData()))
                .build();
    }

    /**
     * Chooses the merged group set. When the change's diff has group entries, the stored groups
     * are patched with them; without them, the incoming and stored users are compared directly.
     */
    private Set<UserGroup> getMergedGroups(DbEntityWithFederationChange<User> change, User currentUser) {
        List<DataDiff<?>> changeDiff = change.getChange().getDiffs();
        User newUser = change.getEntity();

        // Null diffs count as no group change.
        boolean isGroupChanged = changeDiff != null && changeDiff.stream().anyMatch(diff -> diff.getFieldName().startsWith(GROUPS_FIELD_NAME));
        if (isGroupChanged) {
            log.debug("Found user groups change in diff for user - {}", newUser.getUsername());
            List<String> listOfChanges = changeDiff.stream().map(DataDiff::getFieldName).toList();
            List<String> addedGroupsNames = extractGroupsFromDiff(listOfChanges, "new");
            List<String> deletedGroupsNames = extractGroupsFromDiff(listOfChanges, "deleted");
            // Added groups are taken from the incoming user and removed ones from the stored user,
            // matched by name, so a diff name that the respective user does not hold is ignored.
            List<? extends UserGroup> addedGroups = newUser.getGroups().stream().filter(group -> addedGroupsNames.contains(group.getName())).toList();
            List<? extends UserGroup> deletedGroups = currentUser.getGroups().stream().filter(group -> deletedGroupsNames.contains(group.getName())).toList();
            log.debug("For user - {}, found added groups - {}, deleted groups - {}", newUser.getUsername(), addedGroups, deletedGroups);
            // Start from the stored groups, add, then remove. Example: stored {a, b}, incoming {b,
            // c} and diff entries groups»c»new and groups»a»deleted give {b, c}; a stored group d
            // absent from the diff would stay.
            Set<UserGroup> updatedGroups = new HashSet<>(currentUser.getGroups());
            updatedGroups.addAll(addedGroups);
            deletedGroups.forEach(updatedGroups::remove);
            log.trace("For user - {}, updated groups - {}", newUser.getUsername(), updatedGroups);

            return updatedGroups;
        }
        log.debug("No user groups change in diff, reading from db");

        // Computed only when the change carries no group diff; any group difference between the
        // incoming and stored user makes the stored set win.
        List<DataDiff<?>> localDiff = FederationProviderUtils.getDiffs(UserImpl.class, newUser, currentUser);
        boolean isDbUserContainNewGroups = localDiff != null && localDiff.stream().anyMatch(diff -> diff.getFieldName().startsWith(GROUPS_FIELD_NAME));
        if (isDbUserContainNewGroups) {
            // groups in the db differ from the incoming ones, so the db groups are kept
            if (log.isDebugEnabled()) {
                List<String> diffFields = localDiff.stream().map(DataDiff::getFieldName).toList();
                List<String> addedGroups = extractGroupsFromDiff(diffFields, "new");
                log.debug(String.format("Found new groups in db for user - %s, groups - %s", currentUser.getUsername(), addedGroups));
            }
            return new HashSet<>(currentUser.getGroups());
        }
        // Reached only when the local comparison finds no group difference.
        return new HashSet<>(newUser.getGroups());
    }

    protected long getPasswordLastModified(DbEntityWithFederationChange<User> change, boolean shouldKeepNewPassword) {
        User newUser = change.getEntity();
        User currentUser = change.getDbEntity();
        return shouldKeepNewPassword ? newUser.getPasswordLastModified() : currentUser.getPasswordLastModified();
    }

    protected String getPassword(DbEntityWithFederationChange<User> change, boolean shouldKeepNewPassword) {
        User newUser = change.getEntity();
        User currentUser = change.getDbEntity();
        return shouldKeepNewPassword ? newUser.getPassword() : currentUser.getPassword();
    }

    /**
     * Starts from the incoming custom data and adds each cluster-local entry of the stored data
     * with putAll; incoming entries for other keys pass through. With no cluster-local entries,
     * the incoming data is built unchanged.
     */
    @Nonnull
    private CustomDataImpl getCustomData(CustomData newCustomData, CustomData currentCustomData) {
        Map<String, CustomDatum> customDatumMap = currentCustomData.toMap().entrySet().stream()
                .filter(s -> s.getValue().isClusterLocal())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        CustomDataImpl.Builder updatedCustomData = CustomDataImpl.buildFrom(newCustomData);
        return Optional.of(customDatumMap)
                .filter(m -> !m.isEmpty())
                .map(m -> updatedCustomData.putAll(m).build())
                .orElse(updatedCustomData.build());
    }

    /**
     * Turns an optimistic lock failure into a returned username, and success into null, so that
     * one stale user does not stop the batch; other exceptions propagate.
     */
    private String verifyDependenciesAndApplyWithOptimisticLock(User user, UnaryOperator<User> userApplier) {
        try {
            verifyDependenciesAndApply(user, userApplier);
            return null;
        } catch (OptimisticLockException e) {
            log.info("Unable to update user - {}", user.getUsername(), e);
            return user.getUsername();
        }
    }

    /**
     * The applier's return value is ignored. The check runs on the user that is actually written,
     * so for merges it sees the merged group set.
     */
    private void verifyDependenciesAndApply(User user, UnaryOperator<User> userApplier) {
        if (!isValid(user.getGroups().stream()
                .map(UserGroup::getName)
                .toList())) {
            throw new EntityMissingDependenciesException("Dependencies are missing for user: '" + user.getUsername() + "'");
        }
        userApplier.apply(user);
    }

    /**
     * An empty group list is valid without a cache lookup. Otherwise each entry the cache returns
     * must hold an id; the first empty one is logged and fails the check.
     */
    private boolean isValid(List<String> userGroups) {
        if (!userGroups.isEmpty()) {
            Map<String, Optional<Long>> groupNameToId = groupsIdCache.getGroupIdsByNames(userGroups);

            for (Map.Entry<String, Optional<Long>> entry : groupNameToId.entrySet()) {
                if (entry.getValue().isEmpty()) {
                    log.debug("Group {} is missing, skipping user entity", entry.getKey());
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    protected Collection<User> findAll() {
        return userStorageService.findAllUsers();
    }

    @Override
    protected Map<String, User> findDbEntities(List<User> entities) {
        // Keyed by username; Collectors.toMap throws IllegalStateException if storage returns two
        // users with the same username.
        return userStorageService.findUsersByUsernames(entities.stream().map(User::getUsername).toList()).stream()
                .collect(Collectors.toMap(User::getUsername, Function.identity()));
    }

    @Override
    protected Collection<User> getBatch(User cursor, Long limit, boolean descendingOrder) {
        // Paging is by username: the cursor's username is the marker, a null cursor passes an
        // empty marker, and the filter carries no criteria.
        String marker = cursor == null ? "" : cursor.getUsername();
        FindAllUsersFilter filter = FindAllUsersFilter.builder().build();
        return userStorageService.findUsers(UserSort.USERNAME, descendingOrder, filter, marker, limit);
    }

    // group diff field names have the form groups»<group name>»<suffix>
    protected List<String> extractGroupsFromDiff(List<String> fieldNames, String suffix) {
        // Example: groups»admins»new splits into three parts and yields admins for the suffix new.
        // Fields with any other part count, such as a group name containing », are dropped, and
        // the suffix check applies to the end of the whole field.
        return fieldNames.stream()
                .filter(field -> field.startsWith(GROUPS_FIELD_NAME + "»"))
                .filter(field -> field.endsWith(suffix))
                .map(field -> field.split("»"))
                .filter(parts -> parts.length == 3)
                .map(parts -> parts[1])
                .toList();
    }

    protected boolean isPasswordChanged(DbEntityWithFederationChange<User> change) {
        // Null diffs mean no password change.
        return change.getChange().getDiffs() != null &&
                change.getChange().getDiffs().stream()
                        .map(DataDiff::getFieldName)
                        .anyMatch(field -> Objects.equals(field, USER_PASSWORD_FIELD_NAME));
    }
}
