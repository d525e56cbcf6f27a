/*
 * Applies user records received through federation to local storage by creating missing users,
 * overwriting or merging existing ones, and deleting removed ones, with the base class choosing
 * which of these hooks runs. Incoming users that carry project memberships are split into a plain
 * user plus a membership list, and both go to the storage calls. Every create or update first
 * checks that each of the user's group names resolves to an id in the group cache, and throws
 * EntityMissingDependenciesException when one does not. Merge mode combines password, groups,
 * modified time and custom data from both sides, and returns the incoming users whose update hit
 * an optimistic lock conflict.
 */
package org.jalrenor.access.server.service.communication.federation.applier;

import jakarta.annotation.Nonnull;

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

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.audit.security.providers.SecurityUserEventLogProvider;
import org.jalrenor.access.server.exception.OptimisticLockException;
import org.jalrenor.access.server.model.CustomData;
import org.jalrenor.access.server.model.CustomDataImpl;
import org.jalrenor.access.server.model.CustomDatum;
import org.jalrenor.access.server.model.CustomDatumImpl;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.model.UserImpl;
import org.jalrenor.access.server.model.UserWithProjectMembership;
import org.jalrenor.access.server.model.mapping.cache.GroupCachingRepo;
import org.jalrenor.access.server.model.mapping.event.PostDeleteProcessEvent;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.communication.federation.exception.EntityMissingDependenciesException;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.configuration.SystemConfiguration;
import org.jalrenor.access.server.service.db.UserStorageService;
import org.jalrenor.access.server.service.projects.ProjectMembershipModel;
import org.jalrenor.common.config.diff.DataDiff;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class UserFederationApplier extends FederationEntityApplierBase<User> {

    /**
     * Matched as a prefix against diff field names; per-group diff entries are named like
     * groups»admin»new, so startsWith catches each of them.
     */
    private static final String GROUPS_FIELD_NAME = "groups";
    /**
     * Compared by exact equality against diff field names in isPasswordChanged.
     */
    private static final String USER_PASSWORD_FIELD_NAME = "password";
    private final UserStorageService userStorageService;
    /**
     * Maps group names to optional ids; an empty Optional marks a group that does not exist
     * locally, which blocks the user from being applied.
     */
    private final GroupCachingRepo groupsIdCache;
    private final ApplicationEventPublisher eventPublisher;

    @Autowired
    public UserFederationApplier(
            UserStorageService userStorageService,
            AccessInternalConfigurationService configurationService,
            GroupCachingRepo groupsIdCache,
            SecurityUserEventLogProvider auditLogProvider,
            ApplicationEventPublisher eventPublisher
    ) {
        super(configurationService, User.class, UserImpl.class, User::getUsername, User::getModified, true, auditLogProvider);
        this.userStorageService = userStorageService;
        this.groupsIdCache = groupsIdCache;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public FederationEntityType getType() {
        return FederationEntityType.users;
    }

    @Override
    protected void deleteEntity(User entity) {
        // The post-delete event is published only when storage reports that a user was actually
        // removed, so deleting an unknown username emits nothing.
        boolean deleted = this.userStorageService.deleteUserByUsername(entity.getUsername());

        if (deleted) {
            this.eventPublisher.publishEvent(new PostDeleteProcessEvent("users", entity.getUsername()));
        }
    }

    @Override
    protected void createNotExisting(List<User> notExistEntities, Map<String, User> dbEntities) {
            // Users are applied one at a time; an EntityMissingDependenciesException from one user
            // propagates out of forEach and leaves the remaining users in the list unprocessed.
            notExistEntities.forEach(
                    user -> {
                        User baseUser = user;
                        List<ProjectMembershipModel> projectMemberships = Collections.emptyList();
                        // Enriched users are unwrapped so storage receives a plain User, with
                        // memberships passed as a separate argument; plain users get an empty
                        // membership list.
                        if (user instanceof UserWithProjectMembership enrichedUser) {
                            baseUser = enrichedUser.toUser();
                            projectMemberships = enrichedUser.getProjectMemberships();
                        }
                        // Copied into final locals because the lambda below can only capture
                        // effectively final variables.
                        final User userToCreate = baseUser;
                        final List<ProjectMembershipModel> memberships = projectMemberships;
                        // The created and modified timestamps are taken from the incoming user
                        // rather than assigned locally.
                        verifyDependenciesAndApply(userToCreate, u ->
                                userStorageService.createUserForFederation(
                                        u,
                                        u.getCreated(),
                                        u.getModified(),
                                        memberships,
                                        isPlatformFederationEnabled()
                                )
                        );
                    }
            );
    }

    @Override
    protected void updateExisting(List<DbEntityWithFederationChange<User>> existEntities) {
            existEntities.forEach(this::updateExistingEntity);
    }

    private void updateExistingEntity(DbEntityWithFederationChange<User> change) {
        User incomingUser = change.getEntity();
        List<ProjectMembershipModel> projectMemberships = Collections.emptyList();
        if (incomingUser instanceof UserWithProjectMembership enrichedUser) {
            projectMemberships = enrichedUser.getProjectMemberships();
            incomingUser = enrichedUser.toUser();
        }

        // Create a new entity override with the locally extracted user - project memberships data, what is allows us to process the business logic
        final DbEntityWithFederationChange<User> baseChange = DbEntityWithFederationChange.<User>builder()
                .change(change.getChange())
                .entity(incomingUser)
                .dbEntity(change.getDbEntity())
                .build();
        // The rebuilt change is needed because keepRelevantUserProperties reads getEntity and must
        // see the unwrapped user, not the membership-carrying wrapper.
        UserImpl userToUpdate = keepRelevantUserProperties(baseChange).build();

        final List<ProjectMembershipModel> memberships = projectMemberships;
        // Null is passed where the merge path passes the stored modified time, and
        // OptimisticLockException is not caught here, unlike in mergeExistingEntity.
        verifyDependenciesAndApply(userToUpdate, u ->
                userStorageService.updateUserForFederation(u, u.getModified(), null, memberships,
                isPlatformFederationEnabled()));
    }

    private UserImpl.Builder keepRelevantUserProperties(DbEntityWithFederationChange<User> change) {
        User newUser = change.getEntity();
        User currentUser = change.getDbEntity();

        // Custom data starts from the incoming values, with the stored cluster-local entries
        // added; an email change then forces email_verified to false.
        CustomDataImpl.Builder customData = getCustomData(newUser.getCustomData(), currentUser.getCustomData());
        updatePasswordVerification(newUser, currentUser, customData);

        return UserImpl.buildFrom(newUser)
                .customData(customData.build());
    }

    @Override
    protected List<User> updateExistingWithMerge(List<DbEntityWithFederationChange<User>> existChanges) {
        // mergeExistingEntity returns null on success and the username on a lock conflict; e.g.
        // alice succeeds and bob conflicts, giving [null, "bob"], so only bob's change is selected
        // below.
        List<String> failedUsers = existChanges.stream()
                .map(this::mergeExistingEntity)
                .toList();

        // Matches on the stored username and returns the original incoming entity, still wrapped
        // with memberships if it was, rather than the merged user.
        return existChanges.stream()
                .filter(change -> failedUsers.contains(change.getDbEntity().getUsername()))
                .map(DbEntityWithFederationChange::getEntity)
                .toList();
    }

    private String mergeExistingEntity(DbEntityWithFederationChange<User> change) {
        User incomingUser = change.getEntity();
        List<ProjectMembershipModel> projectMemberships = Collections.emptyList();
        if (incomingUser instanceof UserWithProjectMembership enrichedUser) {
            projectMemberships = enrichedUser.getProjectMemberships();
            incomingUser = enrichedUser.toUser();
        }

        // Create a new entity override with the locally extracted user - project memberships data
        final DbEntityWithFederationChange<User> baseChange = DbEntityWithFederationChange.<User>builder()
                .change(change.getChange())
                .entity(incomingUser)
                .dbEntity(change.getDbEntity())
                .build();
        User mergedUser = mergeAndUpdateUser(baseChange);

        final List<ProjectMembershipModel> memberships = projectMemberships;
        // The stored modified time read earlier is passed along with the merged user; a lock
        // conflict is caught per user so the others still run, while missing-dependency exceptions
        // still propagate.
        String userName = verifyDependenciesAndApplyWithOptimisticLock(mergedUser, u ->
                userStorageService.updateUserForFederation(u, u.getModified(), change.getDbEntity().getModified(),
                        memberships, isPlatformFederationEnabled()));

        return userName;
    }

    protected User mergeAndUpdateUser(DbEntityWithFederationChange<User> change) {
        log.debug("federation: mergeAndUpdateUser: {}", change);
        User newUser = change.getEntity();
        User currentUser = change.getDbEntity();
        boolean shouldMergePassword = isPasswordChanged(change);
        // The incoming password wins only when the diff names the password field and its timestamp
        // is not older; ties favour incoming. E.g. incoming 200 vs local 150 keeps the incoming
        // password, while incoming 100 vs 150 keeps the local one.
        boolean shouldKeepNewPassword = shouldMergePassword && newUser.getPasswordLastModified() >= currentUser.getPasswordLastModified();

        CustomDataImpl.Builder customData = getCustomData(newUser.getCustomData(), currentUser.getCustomData());
        updatePasswordVerification(newUser, currentUser, customData);

        return UserImpl.buildFrom(newUser)
                .password(getPassword(change, shouldKeepNewPassword))
                .passwordLastModified(getPasswordLastModified(change, shouldKeepNewPassword))
                .groups(getMergedGroups(change, currentUser))
                .modified(Math.max(newUser.getModified(), currentUser.getModified()))
                .customData(customData.build())
                .build();
    }

    /**
     * If the user’s email has changed, the email_verified field (from custom data) should be set to false.
     */
    private static void updatePasswordVerification(User newUser, User currentUser, CustomDataImpl.Builder customData) {
        if (StringUtils.isNotBlank(newUser.getEmail())  && !(newUser.getEmail().equalsIgnoreCase(currentUser.getEmail()))) {
            customData.put("email_verified", CustomDatumImpl.builder().value(Boolean.FALSE.toString()).build());
        }
    }

    private Set<UserGroup> getMergedGroups(DbEntityWithFederationChange<User> change, User currentUser) {
        // Null diffs mean the full entity was sent, which selects the union branch below.
        List<DataDiff<? extends Object>> changeDiff = change.getChange().getDiffs();
        User newUser = change.getEntity();

        boolean isGroupChanged = changeDiff != null &&
                changeDiff.stream().anyMatch(diff -> diff.getFieldName().startsWith(GROUPS_FIELD_NAME));

        if (isGroupChanged) {
            log.debug("Found user groups change in diff for user - {}", newUser.getUsername());
            // E.g. field names [groups»admin»new, groups»ops»deleted, email] give added [admin]
            // and deleted [ops].
            List<String> listOfChanges = changeDiff.stream().map(DataDiff::getFieldName).toList();
            // Add groups that are only present in the new user object
            List<String> addedGroupsNames = extractGroupsFromDiff(listOfChanges, "new");
            // Groups those were deleted
            List<String> deletedGroupsNames = extractGroupsFromDiff(listOfChanges, "deleted");

            // Added groups come from the incoming user's objects and deleted ones from the stored
            // user's objects, both matched by name; diff names not found on that side are ignored.
            List<? extends UserGroup> addedGroups = newUser.getGroups().stream()
                    .filter(group -> addedGroupsNames.contains(group.getName()))
                    .toList();
            List<? extends UserGroup> deletedGroups = currentUser.getGroups().stream()
                    .filter(group -> deletedGroupsNames.contains(group.getName()))
                    .toList();
            log.debug("For user - {}, found added groups - {}, deleted groups - {}", newUser.getUsername(), addedGroups, deletedGroups);
            // Starts from the stored groups so that local groups the diff does not mention
            // survive; additions are applied before removals.
            Set<UserGroup> updatedGroups = new HashSet<>(currentUser.getGroups());
            updatedGroups.addAll(addedGroups);
            deletedGroups.forEach(updatedGroups::remove);

            log.trace("For user - {}, updated groups - {}", newUser.getUsername(), updatedGroups);
            return updatedGroups;
        } else if (changeDiff == null) {
            // No diffs means the full entity is applied; keep local groups by merging both sets as a union.
            log.debug("No diffs (syncBaseline / full entity); merging user groups as union");
            Set<UserGroup> unionGroups = new HashSet<>(currentUser.getGroups());
            unionGroups.addAll(newUser.getGroups());
            return unionGroups;
        } else {
            log.debug("No user groups change in diff, reading from db");
            // get a diff between new user and db user
            List<DataDiff<? extends Object>> localDiff = getDiffs(UserImpl.class, newUser, currentUser);

            boolean isDbUserContainNewGroups = localDiff != null &&
                    localDiff.stream().anyMatch(diff -> diff.getFieldName().startsWith(GROUPS_FIELD_NAME));
            if (isDbUserContainNewGroups) {
                if (log.isDebugEnabled()) {
                    List<String> diffFields = localDiff.stream().map(DataDiff::getFieldName).toList();
                    List<String> addedGroups = extractGroupsFromDiff(diffFields, "new");
                    log.debug(String.format("Found new groups in db for user - %s, groups - %s", currentUser.getUsername(), addedGroups));
                }
                // Stored groups win in that case, since the federated change carried no group
                // information to override them.
                return new HashSet<>(currentUser.getGroups());
            } else {
                // If the user in db is up-to-date with cluster changes, then we pick up the user's group from the newUser object
                return new HashSet<>(newUser.getGroups());
            }
        }
    }

    /**
     * Both getters take the flag computed once in mergeAndUpdateUser, so the password and its
     * timestamp always come from the same side.
     */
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

    @Nonnull
    private CustomDataImpl.Builder getCustomData(CustomData newCustomData, CustomData currentCustomData) {
        // Only stored entries flagged cluster-local are kept; they are put into a builder seeded
        // from the incoming data, after it.
        Map<String, CustomDatum> customDatumMap = currentCustomData.toMap().entrySet().stream()
                .filter(s -> s.getValue().isClusterLocal())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        CustomDataImpl.Builder updatedCustomData = CustomDataImpl.buildFrom(newCustomData);
        // The filter skips putAll for an empty map, and the result is a builder either way.
        return Optional.of(customDatumMap)
                .filter(m -> !m.isEmpty())
                .map(updatedCustomData::putAll)
                .orElse(updatedCustomData);
    }

    private String verifyDependenciesAndApplyWithOptimisticLock(
            User user,
            UnaryOperator<User> userApplier) {
        // Null signals success, and the username signals a lock conflict, matching what
        // updateExistingWithMerge filters on.
        try {
            verifyDependenciesAndApply(user, userApplier);
            return null;
        } catch (OptimisticLockException e) {
            log.info("Unable to update user - {}", user.getUsername(), e);
            return user.getUsername();
        }
    }

    private void verifyDependenciesAndApply(
            User user,
            UnaryOperator<User> userApplier) {
        // Checked before the applier runs, so nothing is written for a user whose groups do not
        // all resolve.
        if (!isValid(user.getGroups().stream().map(UserGroup::getName).toList())) {
            throw new EntityMissingDependenciesException("Dependencies are missing for user: '" + user.getUsername() + "'");
        }
        userApplier.apply(user);
    }

    private boolean isValid(List<String> userGroups) {
        // Users without groups skip the cache lookup and pass; a single empty id fails the whole
        // user.
        if (!userGroups.isEmpty()) {
            Map<String, Optional<Long>> groupNameToId = this.groupsIdCache.getGroupIdsByNames(userGroups);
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
    protected Map<String, User> findDbEntities(List<User> entities) {
        // Collectors.toMap throws IllegalStateException on duplicate keys, so two stored users
        // with the same username would fail this lookup.
        return userStorageService.findUsersByUsernames(entities.stream()
                        .map(User::getUsername).toList()).stream()
                .collect(Collectors.toMap(User::getUsername, Function.identity()));
    }

    /**
     * Extract groups from the diff and filter them based on the suffix.
     * Eg. groups»admin»new
     *
     * @param fieldNames field names from the diff
     * @param suffix     suffix to filter the groups
     * @return list of group names
     */
    protected List<String> extractGroupsFromDiff(List<String> fieldNames, String suffix) {
        // E.g. groups»admin»new splits into [groups, admin, new] and yields admin; names that
        // split into more or fewer than three parts are dropped.
        return fieldNames.stream()
                .filter(field -> field.startsWith("groups»"))
                .filter(field -> field.endsWith(suffix))
                .map(field -> field.split("»"))
                .filter(parts -> parts.length == 3)
                .map(parts -> parts[1])
                .toList();
    }

    /**
     * Check if the password field is changed in the diff
     *
     * @param change change to evaluate
     * @return true if password is changed in the diff
     */
    protected boolean isPasswordChanged(DbEntityWithFederationChange<User> change) {
        // Null diffs return false, so a full-entity application never counts as a password change
        // and the merge keeps the local password.
        return change.getChange().getDiffs() != null && change.getChange().getDiffs().stream()
                .map(DataDiff::getFieldName)
                .anyMatch(field -> Objects.equals(field, USER_PASSWORD_FIELD_NAME));
    }

    private boolean isPlatformFederationEnabled() {
        // A missing system configuration is treated as federation being disabled.
        SystemConfiguration systemConfig = configurationService.getSystemConfiguration();
        return systemConfig != null && systemConfig.isPlatformFederationEnabled();
    }
}
