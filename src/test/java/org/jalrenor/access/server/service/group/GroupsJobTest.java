/*
 * Runs the group service end to end as a service admin: creating a group, finding it by name and
 * by pattern, changing its members, deleting it, refusing a group whose requested member does not
 * exist, and updating members' modified time when their group is deleted. The users come from the
 * user service. The first test creates its users with true as the second argument, and they then
 * appear as members of the auto-join group.
 */
package org.jalrenor.access.server.service.group;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.jalrenor.access.server.testsupport.AccessTestServer.bean;

import java.util.List;
import java.util.Set;

import org.jalrenor.access.server.exception.GroupNotFoundException;
import org.jalrenor.access.server.exception.UserNotFoundException;
import org.jalrenor.access.server.model.GroupWithPermissions;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.service.user.UserSpec;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.server.testsupport.auth.ServiceAdmin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The group jobs on the running program: create, find, members, delete.
 */
class GroupsJobTest {

    /**
     * Both services come from the shared test server; names carry a g- prefix.
     */
    private final GroupsService groups = bean(GroupsService.class);
    private final UsersService users = bean(UsersService.class);

    @BeforeEach
    void serviceAdmin() {
        // Each test acts as the service admin.
        ServiceAdmin.login();
    }

    @Test
    void createFindManageMembersAndDelete() {
        // autoJoin is set, so the group should show up among the auto-join group names.
        groups.create(GroupSpec.builder().name("g-ops").description("operators").autoJoin(true).build());
        users.create(UserSpec.builder().username("g-olga").email("olga@example.com").password("Passw0rd!x").build(), true, "");
        users.create(UserSpec.builder().username("g-otto").email("otto@example.com").password("Passw0rd!x").build(), true, "");

        assertThat(groups.findByName("g-ops").getDescription()).isEqualTo("operators");
        assertThat(groups.findAllAutoJoinGroupNames()).contains("g-ops");
        // Users created with auto-join join the auto-join groups.
        assertThat(users.findUsersByGroupName("g-ops")).extracting(User::getUsername).contains("g-olga", "g-otto");

        // Removes only g-otto; g-olga stays.
        groups.removeMembers("g-ops", List.of("g-otto"));
        assertThat(users.findUsersByGroupName("g-ops")).extracting(User::getUsername).contains("g-olga").doesNotContain("g-otto");
        // One call adds g-otto back and removes g-olga.
        groups.manageMembers(new ManageGroupMembersSpec().groupName("g-ops").usersToAdd(Set.of("g-otto")).usersToRemove(Set.of("g-olga")));
        assertThat(users.findUsersByGroupName("g-ops")).extracting(User::getUsername).contains("g-otto").doesNotContain("g-olga");
        // The partial name g-o finds the group.
        assertThat(groups.findByNamePattern("g-o", false, null, 10, false).getGroups()).extracting(GroupWithPermissions::getName).contains("g-ops");

        // After the delete the group cannot be found, and g-otto no longer lists it among his
        // groups.
        groups.delete("g-ops");
        assertThatThrownBy(() -> groups.findByName("g-ops")).isInstanceOf(GroupNotFoundException.class);
        assertThat(users.findByUsername("g-otto").getGroups()).extracting(UserGroup::getName).doesNotContain("g-ops");
    }

    @Test
    void aGroupAskedForWithAnUnknownUserIsNotCreated() {
        // The unknown member fails the call, and the check below shows no group was left behind.
        assertThatThrownBy(() -> groups.createGroupWithUsers(GroupSpec.builder().name("g-ghosts").build(), Set.of("g-nobody")))
                .isInstanceOf(UserNotFoundException.class);
        assertThatThrownBy(() -> groups.findByName("g-ghosts")).isInstanceOf(GroupNotFoundException.class);
    }

    @Test
    void deletingAGroupMarksItsMembersModified() throws InterruptedException {
        groups.create(GroupSpec.builder().name("g-gone").build());
        // Created with false, so the member is added explicitly on the next line.
        users.create(UserSpec.builder().username("g-gina").email("gina@example.com").password("Passw0rd!x").build(), false, "");
        groups.manageMembers(new ManageGroupMembersSpec().groupName("g-gone").usersToAdd(Set.of("g-gina")));
        long before = users.findByUsername("g-gina").getModified();
        // Lets the clock move on, so that a later modified time can be strictly greater.
        Thread.sleep(5);

        groups.delete("g-gone");
        // Deleting the group changed the member's modified time.
        assertThat(users.findByUsername("g-gina").getModified()).isGreaterThan(before);
    }
}
