package org.jalrenor.access.server.service.user;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.jalrenor.access.server.testsupport.AccessTestServer.bean;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.model.UserImpl;
import org.jalrenor.access.server.service.auth.UserAuthenticationService;
import org.jalrenor.access.server.service.auth.exception.InvitedException;
import org.jalrenor.access.server.service.configuration.ConfigurationService;
import org.jalrenor.access.server.service.configuration.PasswordPolicyConfig;
import org.jalrenor.access.server.service.db.UserStorageService;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.jalrenor.access.server.testsupport.auth.LockPolicy;
import org.jalrenor.access.server.testsupport.auth.ServiceAdmin;
import org.jalrenor.stubs.repository.RepositoryServerStandIn;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.CredentialsExpiredException;

/**
 * The user jobs on the running program, called as another platform service (a service admin) calls them.
 */
class UsersJobTest {

    private final UsersService users = bean(UsersService.class);
    private final UserAuthenticationService login = bean(UserAuthenticationService.class);
    private final ConfigurationService configuration = bean(ConfigurationService.class);

    @BeforeEach
    void serviceAdmin() {
        ServiceAdmin.login();
    }

    @Test
    void createFindEditAndDelete() {
        bean(GroupsService.class).create(GroupSpec.builder().name("u-readers").description("readers").build());
        // The user is created as "U-Ann" but found below as "u-ann".
        users.create(UserSpec.builder().username("U-Ann").email("ann@example.com").password("Passw0rd!x")
                .groups(Set.of("u-readers")).build());

        User ann = users.findByUsername("u-ann");
        assertThat(ann.getEmail()).isEqualTo("ann@example.com");
        assertThat(ann.getGroups()).extracting(UserGroup::getName).containsExactly("u-readers");
        // The group lookup shows the same membership from the group's side.
        assertThat(users.findUsersByGroupName("u-readers")).extracting(User::getUsername).containsExactly("u-ann");

        EditUserRequest edit = new EditUserRequest();
        edit.setEmail("ann@corp.example");
        edit.setDisableUiAccess(true);
        // edit returns the updated user, so the new email can be checked without another lookup.
        assertThat(users.edit("u-ann", edit).getEmail()).isEqualTo("ann@corp.example");

        users.delete("u-ann");
        assertThat(users.findOptionalUser("u-ann")).isEmpty();
        // Deleting the user also removes it from its group's members.
        assertThat(users.findUsersByGroupName("u-readers")).isEmpty();
    }

    @Test
    void customDataIsStoredFoundAndRemoved() {
        users.create(UserSpec.builder().username("u-cdata").email("cdata@example.com").password("Passw0rd!x").build());
        users.createOrUpdateCustomData("u-cdata", "team", "blue", false, false);
        // A second write under the same key replaces "blue" with "red". The two false flags are
        // passed as given.
        users.createOrUpdateCustomData("u-cdata", "team", "red", false, false);

        assertThat(users.getUserCustomData("u-cdata", "team")).isEqualTo("red");
        // A filter on key team with value red finds only u-cdata.
        assertThat(users.findUsers(new FindUsersFilter(null, Map.of("team", "red"), true, null), false))
                .extracting(User::getUsername).containsExactly("u-cdata");

        users.removeUserCustomData("u-cdata", "team");
        assertThat(users.isUserCustomDataExists("u-cdata", "team")).isFalse();
    }

    @Test
    void lockedUsersAreUnlockedByTheirNamesAsGiven() {
        users.create(UserSpec.builder().username("u-lou").email("lou@example.com").password("Passw0rd!x").build());
        UserStorageService storage = bean(UserStorageService.class);
        // Copies the stored user with its status set to LOCKED and writes it straight back to
        // storage, bypassing UsersService.
        storage.updateUser(UserImpl.buildFrom(storage.findUserByUsername("u-lou").orElseThrow()).status(UserStatus.LOCKED).build());

        // The name has a leading space and an upper-case letter, yet u-lou comes back ENABLED.
        users.unlockUsers(Set.of(" U-Lou"));
        assertThat(users.findByUsername("u-lou").getStatus()).isEqualTo(UserStatus.ENABLED);
    }

    @Test
    void passwordPolicyChangeAndExpiry() {
        users.create(UserSpec.builder().username("u-pat").email("pat@example.com").password("Passw0rd!x").build());
        // The current policy is kept so the finally block can restore its special-char value,
        // which defaults to "0" when the key is absent.
        Map<String, String> passwordPolicy = configuration.getCurrentPasswordPolicy();
        try (LockPolicy ignored = LockPolicy.set(0, 30)) {
            // The default policy: at least 8 characters with an upper and a lower case letter and a digit.
            assertThatThrownBy(() -> users.changePassword("u-pat", "passw0rd!x")).hasMessageContaining("uppercase");
            // The new policy requires one special character. The true flag is passed as given.
            configuration.updatePasswordPolicy(PasswordPolicyConfig.builder().specialChar(1).build(), true);
            // "NewPassw0rd" meets the default rules but lacks the special character now required.
            // Adding "#" makes it pass.
            assertThatThrownBy(() -> users.changePassword("u-pat", "NewPassw0rd")).hasMessageContaining("special-char");
            users.changePassword("u-pat", "NewPassw0rd#");
            assertThat(login.uiLogin("u-pat", "NewPassw0rd#").isAuthenticated()).isTrue();

            // An expired password makes a UI login throw CredentialsExpiredException until
            // revalidateUserPassword is called.
            users.expireUserPassword("u-pat");
            assertThat(users.isUserPasswordExpired(users.findByUsername("u-pat"))).isTrue();
            assertThatThrownBy(() -> login.uiLogin("u-pat", "NewPassw0rd#")).isInstanceOf(CredentialsExpiredException.class);
            users.revalidateUserPassword("u-pat");
            assertThat(login.uiLogin("u-pat", "NewPassw0rd#").isAuthenticated()).isTrue();
        } finally {
            // Only the special-char setting is put back, from the value saved before the test.
            configuration.updatePasswordPolicy(PasswordPolicyConfig.builder().specialChar(
                    Integer.valueOf(passwordPolicy.getOrDefault("special-char", "0"))).build(), true);
        }
    }

    @Test
    void aUserCreatedWithoutARealmIsInternalAndRemindedOfItsPasswordExpiry() {
        users.create(UserSpec.builder().username("u-ida").email("ida@example.com").password("Passw0rd!x").build());
        assertThat(users.findByUsername("u-ida").getRealm()).isEqualTo(Realm.INTERNAL);
        UserStorageService storage = bean(UserStorageService.class);
        storage.updateUser(UserImpl.buildFrom(storage.findUserByUsername("u-ida").orElseThrow())
                .passwordLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(28)).build());
        try (LockPolicy ignored = LockPolicy.set(0, 30)) {
            // What the reminder job mails: passwords expiring within the next 7 days.
            assertThat(users.getUsersWhichPasswordIsAboutToExpire(TimeUnit.DAYS.toMillis(7)))
                    .extracting(PasswordExpiryUser::getUsername).contains("u-ida");
        }
    }

    @Test
    void invitedUserRegistersThroughTheMailedLink() throws Exception {
        try (RepositoryServerStandIn repository = new RepositoryServerStandIn(AccessTestServer.ROUTER_PORT)) {
            // Created without a password, the user starts as INVITED, and a UI login throws
            // InvitedException until registration.
            users.createAndInviteUser(UserSpec.builder().username("u-ivy").email("ivy@example.com").build(), "Example Corp");

            assertThat(users.findByUsername("u-ivy").getStatus()).isEqualTo(UserStatus.INVITED);
            assertThatThrownBy(() -> login.uiLogin("u-ivy", "anything")).isInstanceOf(InvitedException.class);
            assertThat(repository.mails).singleElement().asString().contains("ivy@example.com");
            // Captures the token value up to the first quote, ampersand or backslash, which ends
            // it inside the mail text. It is URL-decoded before use.
            Matcher link = Pattern.compile("https://repo\\.example/ui/login/invitation\\?token=([^\"&\\\\]+)")
                    .matcher(repository.mails.get(0));
            assertThat(link.find()).isTrue();

            // Registering with the decoded token and a new password turns the user ENABLED and
            // lets it log in with that password.
            users.registration(new UserRegistrationSpec(URLDecoder.decode(link.group(1), StandardCharsets.UTF_8),
                    "Welc0me!ivy", false, null));
            assertThat(users.findByUsername("u-ivy").getStatus()).isEqualTo(UserStatus.ENABLED);
            assertThat(login.uiLogin("u-ivy", "Welc0me!ivy").isAuthenticated()).isTrue();
        }
    }
}
