/*
 * Exercises Crowd login end to end. It stores a Crowd setting that points at a local server
 * holding one user, logs in through the UI path, then turns on direct authentication and logs in
 * again. It then checks that group search, sync, import and the connection test each throw
 * ForbiddenException. The setting is shared program state, so the finally block disables it
 * whatever the outcome.
 */
package org.jalrenor.access.server.service.auth.crowd;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.jalrenor.access.server.testsupport.AccessTestServer.bean;

import java.util.List;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.model.authentication.CrowdSetting;
import org.jalrenor.access.server.service.auth.UserAuthenticationService;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.server.testsupport.auth.ServiceAdmin;
import org.jalrenor.stubs.crowd.CrowdServerStandIn;
import org.junit.jupiter.api.Test;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

/**
 * Crowd login (SSO and direct) through the Crowd client against a stand-in Crowd server. Group search, sync,
 * import and the connection test need a licence, which the program does not have: they are refused.
 */
class CrowdLoginJobTest {

    @Test
    void loginBySsoAndDirectlyWhileGroupOperationsNeedALicence() throws Exception {
        // The services act for a caller, so the service admin is logged in before any of them is
        // used.
        ServiceAdmin.login();
        CrowdService crowdService = bean(CrowdService.class);
        UserAuthenticationService login = bean(UserAuthenticationService.class);
        try (CrowdServerStandIn crowd = new CrowdServerStandIn("access-app", "app-secret")) {
            crowd.addUser("cara", "crowd-pass", "cara@example.com", "crowd-devs");
            // autoUserCreation lets the first successful login create a local user, which the
            // users lookup after the login depends on.
            CrowdSetting setting = CrowdSetting.builder().enable(true).serverUrl(crowd.getUrl()).applicationName("access-app")
                    .password("app-secret").autoUserCreation(true).build();
            crowdService.upsertCrowdSetting(setting);
            // Reading the setting back shows it was stored exactly as given before any login
            // relies on it.
            assertThat(crowdService.getCrowdSetting()).hasValue(setting);

            Authentication sso = login.uiLogin("cara", "crowd-pass");
            assertThat(((LoginUser) sso.getPrincipal()).getRealm()).isEqualTo(Realm.CROWD);
            // An SSO login gets the Crowd session as a cookie.
            assertThat(((CrowdAuthenticationToken) sso).getCookie().getName()).isEqualTo("crowd.token_key");
            assertThat(bean(UsersService.class).findByUsername("cara").getEmail()).isEqualTo("cara@example.com");
            assertThatThrownBy(() -> login.uiLogin("cara", "wrong")).isInstanceOf(AuthenticationException.class);

            // With directAuthentication set, the same credentials go through authenticate instead
            // of the SSO path, and the principal then carries the JIRA realm rather than CROWD.
            crowdService.upsertCrowdSetting(setting.toBuilder().directAuthentication(true).build());
            assertThat(((LoginUser) login.authenticate("cara", "crowd-pass").getPrincipal()).getRealm()).isEqualTo(Realm.JIRA);

            // These four calls pass the setting as first built, without direct authentication, and
            // each must be refused.
            assertThatThrownBy(() -> crowdService.searchGroups("cara", setting)).isInstanceOf(ForbiddenException.class);
            assertThatThrownBy(() -> crowdService.syncPopulatedUserGroups("cara", setting)).isInstanceOf(ForbiddenException.class);
            assertThatThrownBy(() -> crowdService.importCrowdGroup(List.of())).isInstanceOf(ForbiddenException.class);
            assertThatThrownBy(() -> crowdService.testConnection(setting)).isInstanceOf(ForbiddenException.class);
        } finally {
            // Runs even when an assertion fails, so tests sharing the server do not try to reach a
            // closed Crowd server.
            crowdService.upsertCrowdSetting(CrowdSetting.builder().enable(false).build());
        }
    }
}
