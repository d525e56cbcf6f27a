/*
 * Exercises password login from the UI entry point and from the lower-level AuthenticationService,
 * together with the lockout counter and the login audit. Each test creates its own user and starts
 * as the service admin. Tests that change shared state (the request attributes, the lock policy,
 * the logged-in user, a project) undo it in a finally block or by closing a try-with-resources.
 * Lockout is driven two ways: by publishing the failure events the login endpoint would send, and
 * by calling authenticate with wrong passwords directly. Both ways end with the user LOCKED and a
 * correct password refused.
 */
package org.jalrenor.access.server.service.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.jalrenor.access.server.testsupport.AccessTestServer.bean;

import ch.qos.logback.classic.spi.ILoggingEvent;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.audit.LoginAuditor;
import org.jalrenor.access.server.exception.UnauthorizedException;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.exception.UserLockedException;
import org.jalrenor.access.server.security.encoder.BCryptEncoder;
import org.jalrenor.access.server.service.auth.event.LoginAuthFailureEvent;
import org.jalrenor.access.server.service.auth.event.LoginAuthSuccessEvent;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.db.UserStorageService;
import org.jalrenor.access.server.service.projects.ProjectAdminAuthenticator;
import org.jalrenor.access.server.service.projects.ProjectService;
import org.jalrenor.access.server.service.user.UserSpec;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.jalrenor.access.server.testsupport.auth.LockPolicy;
import org.jalrenor.access.server.testsupport.auth.ServiceAdmin;
import org.jalrenor.access.server.testsupport.other.LogCapture;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Password login through the program's provider chain, the lockout after failed logins and the login audit.
 */
class PasswordLoginTest {

    private final UserAuthenticationService login = bean(UserAuthenticationService.class);
    private final UsersService users = bean(UsersService.class);

    @BeforeEach
    void serviceAdmin() {
        ServiceAdmin.login();
    }

    @Test
    void uiLoginGoesThroughTheProviderChain() {
        users.create(UserSpec.builder().username("p-lea").email("lea@example.com").password("Passw0rd!x").build());

        // The username is typed in mixed case, yet the principal is p-lea, so the lookup ignores
        // case.
        Authentication authentication = login.uiLogin("P-Lea", "Passw0rd!x");
        assertThat(((LoginUser) authentication.getPrincipal()).getUsername()).isEqualTo("p-lea");
        // The details record which realm the login went through; a user created by UsersService
        // logs in through the internal realm.
        assertThat(((LoginWebAuthenticationDetails) authentication.getDetails()).getLoginRealm()).isEqualTo(Realm.INTERNAL);
        // A wrong password and an unknown user fail with the same exception type, so a caller
        // cannot tell them apart by it.
        assertThatThrownBy(() -> login.uiLogin("p-lea", "Wrong-passw0rd")).isInstanceOf(BadCredentialsException.class);
        assertThatThrownBy(() -> login.uiLogin("p-nobody", "Passw0rd!x")).isInstanceOf(BadCredentialsException.class);
    }

    @Test
    void aUiLoginKeepsTheAddressesOfItsRequest() {
        users.create(UserSpec.builder().username("p-ida").email("ida@example.com").password("Passw0rd!x").build());
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRemoteAddr("10.0.0.5");
        request.addHeader("X-Forwarded-For", "203.0.113.9");
        // uiLogin reads the addresses from the request bound to the current thread, so the mock
        // request is bound here and unbound in the finally block to keep it out of later tests.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        try {
            LoginWebAuthenticationDetails details = (LoginWebAuthenticationDetails) login.uiLogin("p-ida", "Passw0rd!x").getDetails();
            // The remote address and the X-Forwarded-For value are both kept, each in its own
            // field.
            assertThat(details.getRemoteAddress()).isEqualTo("10.0.0.5");
            assertThat(details.getForwardedForHeader()).isEqualTo("203.0.113.9");
        } finally {
            RequestContextHolder.resetRequestAttributes();
        }
    }

    @Test
    void failedLoginEventsLockTheUserAndAreAudited() {
        users.create(UserSpec.builder().username("p-max").email("max@example.com").password("Passw0rd!x").build());
        // The lock threshold is 3 failures for the length of the block, and LogCapture collects
        // what LoginAuditor logs in the meantime.
        try (LockPolicy ignored = LockPolicy.set(3, 0); LogCapture audit = new LogCapture(LoginAuditor.class)) {
            // The login endpoint reports each interactive login to the program as an event.
            for (int attempt = 0; attempt < 3; attempt++) {
                // Three failure events reach the threshold of 3, and the user is LOCKED without
                // any real login attempt.
                AccessTestServer.context().publishEvent(new LoginAuthFailureEvent(new UsernamePasswordAuthenticationToken("p-max", "x"),
                        new BadCredentialsException("bad"), "10.0.0.7", System.currentTimeMillis()));
            }
            assertThat(users.findByUsername("p-max").getStatus()).isEqualTo(UserStatus.LOCKED);
            // Even the correct password is then refused with LockedException.
            assertThatThrownBy(() -> login.uiLogin("p-max", "Passw0rd!x")).isInstanceOf(LockedException.class);

            users.unlockUser("p-max");
            Authentication authentication = login.uiLogin("p-max", "Passw0rd!x");
            // The success event records its IP as the user's last login address.
            AccessTestServer.context().publishEvent(new LoginAuthSuccessEvent(authentication, "10.0.0.8", 1_700_000_000_000L));
            assertThat(users.findByUsername("p-max").getLastLoginIp()).isEqualTo("10.0.0.8");
            // The audit holds one entry per event, in order: three with type D for the failures,
            // then one A for the success.
            assertThat(audit.events()).extracting(event -> event.getMDCPropertyMap().get("audit.securityEventType"))
                    .containsExactly("D", "D", "D", "A");
            // Every entry names p-max as the performing user and LGN as the event.
            assertThat(audit.events()).map(ILoggingEvent::getMDCPropertyMap)
                    .allMatch(mdc -> "p-max".equals(mdc.get("audit.performingUser")) && "LGN".equals(mdc.get("audit.securityEvent")));
        }
    }

    @Test
    void lockPolicyCountsWrongPasswordsOnlyAndKeepsALockedUserOut() {
        users.create(UserSpec.builder().username("p-kim").email("kim@example.com").password("Passw0rd!x").build());
        AuthenticationService authentication = bean(AuthenticationService.class);
        // With a threshold of 2, the steps go: the first wrong password gives a count of 1, the
        // good login resets it to 0, the next wrong one gives 1 and the user stays ENABLED, and
        // the one after gives 2 and locks the user.
        try (LockPolicy ignored = LockPolicy.set(2, 0)) {
            assertThatThrownBy(() -> authentication.authenticate("p-kim", "wrong", "10.0.0.9", null, null, true))
                    .isInstanceOf(UnauthorizedException.class);
            // A successful login resets the count.
            authentication.authenticate("p-kim", "Passw0rd!x", "10.0.0.9", null, null, true);
            assertThatThrownBy(() -> authentication.authenticate("p-kim", "wrong", "10.0.0.9", null, null, true))
                    .isInstanceOf(UnauthorizedException.class);
            assertThat(users.findByUsername("p-kim").getStatus()).isEqualTo(UserStatus.ENABLED);
            assertThatThrownBy(() -> authentication.authenticate("p-kim", "wrong", "10.0.0.9", null, null, true))
                    .isInstanceOf(UnauthorizedException.class);
            assertThat(users.findByUsername("p-kim").getStatus()).isEqualTo(UserStatus.LOCKED);
            // Once the user is locked, the correct password fails with UserLockedException rather
            // than the UnauthorizedException of a wrong password.
            assertThatThrownBy(() -> authentication.authenticate("p-kim", "Passw0rd!x", "10.0.0.9", null, null, true))
                    .isInstanceOf(UserLockedException.class);
        }
    }

    @Test
    void aUserLoggedInByPasswordActsWithItsOwnPermissions() {
        users.create(UserSpec.builder().username("p-pia").email("pia@example.com").password("Passw0rd!x").build());
        ProjectService projects = bean(ProjectService.class);
        // p-pia becomes Project Admin of the new project ppia.
        projects.createProject(ProjectEntity.builder().projectKey("ppia").name("ppia")
                .user("p-pia", ProjectMembership.builder().role("Project Admin").build()).build());
        AuthenticationService authentication = bean(AuthenticationService.class);
        try {
            // login replaces the current authentication with p-pia's, so the project-admin check
            // runs as that user, not as the service admin.
            authentication.login(authentication.authenticate("p-pia", "Passw0rd!x", "10.0.0.9", null, null, true));
            bean(ProjectAdminAuthenticator.class).assertLoggedInProjectAdmin("ppia");
        } finally {
            // The service admin logs in again before the delete, so the project is removed under
            // that login.
            ServiceAdmin.login();
            projects.deleteProject("ppia");
        }
    }

    @Test
    void aLegacyHashIsReplacedByTheDefaultOneOnLogin() {
        users.create(UserSpec.builder().username("p-old").email("old@example.com").password("Passw0rd!x").build());
        UserStorageService storage = bean(UserStorageService.class);
        // The stored hash is replaced by a bcrypt hash of another password with the bcrypt$
        // prefix, so the user now matches only Legacy-passw0rd.
        storage.updateUserPasswordEncoding("p-old", "bcrypt$" + bean(BCryptEncoder.class).encode("Legacy-passw0rd"));

        assertThat(login.uiLogin("p-old", "Legacy-passw0rd").isAuthenticated()).isTrue();
        // After a successful login the stored value carries the argon$ prefix, so the login
        // re-hashed the password with the default encoder.
        assertThat(storage.findUserByUsername("p-old").orElseThrow().getPassword()).startsWith("argon$");
        // The second login checks the same password against the new hash.
        assertThat(login.uiLogin("p-old", "Legacy-passw0rd").isAuthenticated()).isTrue();
    }
}
