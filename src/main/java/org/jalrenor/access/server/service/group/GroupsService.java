/*
 * Declares group operations over names, name patterns, filters, external ids and realms, plus
 * changes to group members. Many operations come in pairs, where one variant carries an Anonymous
 * suffix. Listings are paged either by a cursor and limit, with an option to fetch each group's
 * permissions, or by a start index and count. Replace-with-members takes either a ReplaceGroupSpec
 * or a GroupSpec plus usernames. SpecGroupMapper can split a ReplaceGroupSpec into those two
 * parts.
 */
package org.jalrenor.access.server.service.group;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.GroupsWithPermissions;
import org.jalrenor.access.server.model.User;

/**
 * Groups: create, find, search, replace, delete, and their members.
 */
public interface GroupsService {

    Group create(GroupSpec groupSpec);

    Group createGroupWithUsers(GroupSpec groupSpec, Set<String> usernames);

    Group createAnonymous(GroupSpec groupSpec);

    Group findByName(String name);

    Group findByNameAnonymous(String name);

    List<Group> findByCaseInsensitiveNameAnonymous(String name);

    boolean isExistIgnoredCase(String groupName);

    boolean allExist(List<String> groupNames);

    /**
     * This call and findByFilter are paged by a cursor string and a long limit. descendingOrder
     * picks the sort direction, and fetchGroupsPermissions chooses whether permissions are loaded
     * into the GroupsWithPermissions result.
     */
    GroupsWithPermissions findByNamePattern(String pattern, boolean descendingOrder, String cursor, long limit, boolean fetchGroupsPermissions);

    GroupsWithPermissions findByFilter(GroupsFilterSpec filter, boolean descendingOrder, String cursor, long limit, boolean fetchGroupsPermissions);

    GroupsWithPermissions findByNamePatterAnonymous(String pattern, boolean descendingOrder, String cursor, long limit, boolean fetchGroupsPermissions);

    Set<String> findGroupsNameByCustomData(Map<String, String> customData, boolean shouldMatchAll);

    Set<String> findGrantedPermissionActionsByGroupNamesAndAction(Collection<String> groups, Collection<String> propKeys, boolean propValue);

    List<Group> findAll();

    List<Group> findAllAnonymous();

    /**
     * Index-paged variant that returns a Pair: an Integer on the left and the page of groups on
     * the right.
     */
    Pair<Integer, List<Group>> findAllAnonymous(long startIndex, long count);

    int allGroupsCount();

    List<Group> findByNames(Collection<String> names, boolean assertAccess);

    void delete(String name);

    void delete(List<String> names);

    void deleteAnonymous(String name);

    Map<String, String> findGroupNameByExternalIds(List<String> externalIds);

    List<Group> findGroupByExternalIdAnonymous(String externalId);

    List<Group> findGroupByCaseInsensitiveNameOrExternalID(Set<String> namesOrExternalIds);

    Map<String, Group> findGroupNameByRealmAnonymous(Realm realm);

    /**
     * Keyed by a Boolean, so the specs arrive in at most two sets. The call returns an int.
     */
    int upsert(Map<Boolean, Set<GroupSpec>> groupSpecs);

    Set<String> findAllAutoJoinGroupNames();

    Group replace(GroupSpec groupSpec);

    Group replaceWithMembers(ReplaceGroupSpec replaceGroupSpec);

    Group replaceWithMembers(GroupSpec groupSpec, @Nonnull Set<String> usernames);

    @Nonnull
    Group replaceGroupAnonymous(GroupSpec groupSpec);

    void manageMembers(ManageGroupMembersSpec spec);

    void addMembers(String groupName, Collection<String> users);

    void removeMembers(String groupName, Collection<String> users);

    /**
     * Takes an UpdateGroupMembersRequest, whose add and remove sets default to empty HashSets.
     * Returns a set of names.
     */
    Set<String> manageMembersAnonymous(String name, UpdateGroupMembersRequest members);

    void manageMembersAnonymous(ManageGroupMembersSpec spec);

    List<Group> findUserGroups(User user);
}
