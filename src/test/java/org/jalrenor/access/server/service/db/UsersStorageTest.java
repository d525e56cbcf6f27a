/*
 * Checks user storage the user job tests leave out: a sensitive custom datum is read back plain by
 * default but differs when read as stored, an update carrying a stale expected modified time is
 * refused and leaves the earlier update in place, and a custom-data filter needs every requested
 * key.
 */
package org.jalrenor.access.server.service.db;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Map;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.model.CustomDataImpl;
import org.jalrenor.access.server.model.CustomDatumImpl;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserImpl;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.junit.jupiter.api.Test;

/**
 * Users (access_users, access_users_custom_data) through the program's storage service on Derby: what the user
 * jobs do not reach.
 */
class UsersStorageTest {

    /**
     * Taken from the shared test server; usernames carry a ug- prefix.
     */
    private final UserStorageService users = AccessTestServer.bean(UserStorageService.class);

    @Test
    void sensitiveCustomDataIsStoredEncrypted() {
        // The phone datum is created with its first flag true; the two reads below show how it is
        // then stored.
        users.createUser(UserImpl.builder().username("ug-alice").realm(Realm.INTERNAL).status(UserStatus.ENABLED)
                .customData(CustomDataImpl.builder().put("phone", new CustomDatumImpl("123", true, false)).build()).build());

        // The default read returns the plain value.
        assertThat(users.findUserByUsername("ug-alice").orElseThrow().getCustomData().get("phone").getValue()).isEqualTo("123");
        // Asked for as stored, it is not the plain value.
        assertThat(users.findUserByUsername("ug-alice", true).orElseThrow().getCustomData().get("phone").getValue())
                .isNotEqualTo("123");
    }

    @Test
    void staleUpdateIsRefused() {
        // The created user's modified time is the base for the two updates.
        User carol = users.createUser(UserImpl.builder().username("ug-carol").realm(Realm.INTERNAL)
                .status(UserStatus.ENABLED).build());
        // Sets modified to base + 1 and expects the stored value to be base, which holds, so this
        // update is saved.
        users.updateUser(UserImpl.buildFrom(carol).email("c1@example.com").build(), carol.getModified() + 1,
                carol.getModified());
        // This update still expects base while base + 1 is stored, so it is refused with a message
        // about modified.
        assertThatThrownBy(() -> users.updateUser(UserImpl.buildFrom(carol).email("c2@example.com").build(),
                carol.getModified() + 2, carol.getModified()))
                .isInstanceOf(RuntimeException.class).hasMessageContaining("modified");
        // The refused update left the email from the first one.
        assertThat(users.findUserByUsername("ug-carol").orElseThrow().getEmail()).isEqualTo("c1@example.com");
    }

    @Test
    void looseMatchAllNeedsEveryRequestedKey() {
        // dave's two keys both end with ugmail, but he has no ugphone key.
        users.createUser(UserImpl.builder().username("ug-dave").realm(Realm.INTERNAL).status(UserStatus.ENABLED)
                .customData(CustomDataImpl.builder().put("ugmail", new CustomDatumImpl("d", false, false))
                        .put("workugmail", new CustomDatumImpl("d", false, false)).build()).build());
        // erin holds ugmail and ugphone, the two keys the first filter asks for.
        users.createUser(UserImpl.builder().username("ug-erin").realm(Realm.INTERNAL).status(UserStatus.ENABLED)
                .customData(CustomDataImpl.builder().put("ugmail", new CustomDatumImpl("d", false, false))
                        .put("ugphone", new CustomDatumImpl("d", false, false)).build()).build());

        // Only erin holds both keys; dave's two keys both end with "ugmail".
        assertThat(users.findUsers(new UserFilter(null, Map.of("ugmail", "d", "ugphone", "d"), false, null), false, true))
                .extracting(User::getUsername).containsExactly("ug-erin");
        // With ugmail alone, both users match.
        assertThat(users.findUsers(new UserFilter(null, Map.of("ugmail", "d"), false, null), false, true))
                .extracting(User::getUsername).containsExactlyInAnyOrder("ug-dave", "ug-erin");
    }
}
