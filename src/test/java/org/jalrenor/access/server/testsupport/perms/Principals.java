package org.jalrenor.access.server.testsupport.perms;

import java.util.Set;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.model.UserPrincipal;
import org.jalrenor.access.server.service.db.UserStorageService;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.user.UserSpec;
import org.jalrenor.access.server.service.user.UsersService;
import org.springframework.context.ApplicationContext;

/**
 * Logs principals in on the calling thread as the program's authentication filter would, and creates the users and
 * groups a test needs through the program's own services.
 */
public final class Principals {

    private Principals() {
    }

    /** The user "admin" with the admin scope. */
    public static void loginAsAdmin(ApplicationContext context) {
        login(context, "admin", "applied-permissions/admin");
    }

    /** An existing user with the user scope (its own and its groups' permissions apply). */
    public static void loginAs(ApplicationContext context, String username) {
        login(context, username, "applied-permissions/user");
    }

    private static void login(ApplicationContext context, String username, String scope) {
        User user = context.getBean(UserStorageService.class).findUserByUsername(username).orElseThrow();
        context.getBean(AuthenticationService.class).login(new UserPrincipal(
                context.getBean(AccessNodeIdProvider.class).getAccessServerId(), user, Set.of(scope), null, "127.0.0.1"));
    }

    /** Creates an enabled internal user, a member of the given (existing) groups (no caller check). */
    public static User createUser(ApplicationContext context, String username, String... groups) {
        return context.getBean(UsersService.class).createAnonymous(UserSpec.builder().username(username).email(username + "@example.com")
                .password("Passw0rd!Passw0rd").realm(Realm.INTERNAL).status(UserStatus.ENABLED).groups(Set.of(groups)).build());
    }

    /** Creates an internal group (no caller check). */
    public static void createGroup(ApplicationContext context, String name) {
        context.getBean(GroupsService.class).createAnonymous(GroupSpec.builder().name(name).realm(Realm.INTERNAL).build());
    }
}
