package org.jalrenor.access.server.service.db;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.model.CustomDataImpl;
import org.jalrenor.access.server.model.CustomDatumImpl;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.GroupImpl;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroupImpl;
import org.jalrenor.access.server.model.UserImpl;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.junit.jupiter.api.Test;

/**
 * Users and groups (access_users, access_users_custom_data, access_users_groups, access_groups,
 * access_groups_custom_data) through the program's storage services on Derby.
 */
class UsersAndGroupsStorageTest {

    private final UserStorageService users = AccessTestServer.bean(UserStorageService.class);
    private final GroupStorageService groups = AccessTestServer.bean(GroupStorageService.class);

    @Test
    void userWithGroupsAndCustomDataRoundTrips() {
        Group group = groups.createGroup(GroupImpl.builder().name("ug-readers").description("Readers").autoJoin(true)
                .realm(Realm.INTERNAL).customData(CustomDataImpl.builder().put("team", new CustomDatumImpl("blue"))
                        .build()).build());
        assertThat(groups.findGroupsByNameIgnoreCase("UG-Readers")).extracting(Group::getName).containsExactly("ug-readers");
        assertThat(groups.findAllAutoJoinGroupNames()).contains("ug-readers");
        assertThat(groups.findGroupNamesByCustomData(Map.of("team", "blue"), true)).containsExactly("ug-readers");

        users.createUser(UserImpl.builder().username("ug-alice").email("alice@example.com").realm(Realm.INTERNAL)
                .status(UserStatus.ENABLED).password("bcrypt$hash")
                .customData(CustomDataImpl.builder().put("phone", new CustomDatumImpl("123", true, false)).build())
                .groups(List.of(new UserGroupImpl("ug-readers", Realm.INTERNAL))).build());

        User alice = users.findUserByUsername("ug-alice").orElseThrow();
        assertThat(alice.getEmail()).isEqualTo("alice@example.com");
        assertThat(alice.getGroups()).extracting("name").containsExactly("ug-readers");
        assertThat(alice.getCustomData().get("phone").getValue()).isEqualTo("123");
        // Sensitive custom data is kept encrypted; asked for as stored, it is not the plain value.
        assertThat(users.findUserByUsername("ug-alice", true).orElseThrow().getCustomData().get("phone").getValue())
                .isNotEqualTo("123");
        assertThat(users.findUsersByGroup("ug-readers")).extracting(User::getUsername).containsExactly("ug-alice");

        users.upsertCustomData("ug-alice", "badge", "b-7", false, false);
        assertThat(users.findUserCustomData("ug-alice", "badge")).hasValueSatisfying(d -> assertThat(d.getValue())
                .isEqualTo("b-7"));

        users.manageUserGroups("ug-alice", Set.of(), Set.of(group));
        assertThat(users.findUserByUsername("ug-alice").orElseThrow().getGroups()).isEmpty();

        assertThat(users.deleteUserByUsername("ug-alice")).isTrue();
        assertThat(users.findUserByUsername("ug-alice")).isEmpty();
        assertThat(groups.deleteGroupByName("ug-readers")).isTrue();
        assertThat(groups.findGroupByName("ug-readers")).isEmpty();
    }

    @Test
    void loginAttemptsLockAndPasswordExpiry() {
        User bob = users.createUser(UserImpl.builder().username("ug-bob").realm(Realm.INTERNAL)
                .status(UserStatus.ENABLED).password("bcrypt$hash").build());
        assertThat(users.increaseLoginAttempts("ug-bob")).isEqualTo(1);
        assertThat(users.increaseLoginAttempts("ug-bob")).isEqualTo(2);
        assertThat(users.setLoginAttempts("ug-bob", 0)).isTrue();
        assertThat(users.findUserByUsername("ug-bob").orElseThrow().getFailedLoginAttempts()).isZero();

        users.setUserStatus(bob, UserStatus.LOCKED);
        assertThat(users.findUserByUsername("ug-bob").orElseThrow().getStatus()).isEqualTo(UserStatus.LOCKED);
        users.unlockUser("ug-bob", System.currentTimeMillis());
        assertThat(users.findUserByUsername("ug-bob").orElseThrow().getStatus()).isEqualTo(UserStatus.ENABLED);

        assertThat(users.expireUserPassword("ug-bob", 0)).isTrue();
        assertThat(users.findUserByUsername("ug-bob").orElseThrow().getPasswordLastModified()).isZero();
        assertThat(users.expireUserPassword("ug-nobody", 0)).isFalse();
    }

    @Test
    void staleUpdateIsRefused() {
        User carol = users.createUser(UserImpl.builder().username("ug-carol").realm(Realm.INTERNAL)
                .status(UserStatus.ENABLED).build());
        users.updateUser(UserImpl.buildFrom(carol).email("c1@example.com").build(), carol.getModified() + 1,
                carol.getModified());
        assertThatThrownBy(() -> users.updateUser(UserImpl.buildFrom(carol).email("c2@example.com").build(),
                carol.getModified() + 2, carol.getModified()))
                .isInstanceOf(RuntimeException.class).hasMessageContaining("modified");
        assertThat(users.findUserByUsername("ug-carol").orElseThrow().getEmail()).isEqualTo("c1@example.com");
    }
}
