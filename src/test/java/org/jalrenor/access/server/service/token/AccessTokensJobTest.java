/*
 * Exercises token handling on the running test server as a service admin, who is logged in again
 * before each test. A user t-tom in group t-team, and a spare group t-extra, are created once for
 * the whole class. Tokens are made through TokenService and checked through AuthenticationService,
 * both as JWTs and as reference tokens. The tests cover refresh and revoke retiring the old token,
 * the search filters, groups resolved from scope, audience matching, and removal of expired
 * tokens. The user and groups made in @BeforeAll are shared by every test.
 */
package org.jalrenor.access.server.service.token;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.jalrenor.access.server.testsupport.AccessTestServer.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.common.SubjectFQN;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.jobs.JobScheduler;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.model.TokenSearchFilters;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.UserAuthenticationService;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.db.TokenStorageService;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.user.UserSpec;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.server.testsupport.auth.ServiceAdmin;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.core.Authentication;

/**
 * Access tokens on the running program: create, find, verify (JWT and reference), log in with, refresh, revoke,
 * and the scheduled clean-up of expired tokens.
 */
class AccessTokensJobTest {

    /**
     * The formatted subject for users/t-tom on this access server. Every token the tests create
     * for Tom uses it.
     */
    private static final String TOM = new SubjectFQN(bean(AccessNodeIdProvider.class).getAccessServerId(), "users", "t-tom")
            .getFormattedName();

    /**
     * One day in seconds, as passed to expiresIn. It lies above the 6-hour revocable threshold
     * named below, while the 600 seconds used elsewhere lies below it.
     */
    private static final long DAY = 86_400L;

    private final TokenService tokens = bean(TokenService.class);
    private final AuthenticationService authentication = bean(AuthenticationService.class);

    @BeforeAll
    static void user() {
        ServiceAdmin.login();
        bean(GroupsService.class).create(GroupSpec.builder().name("t-team").build());
        bean(GroupsService.class).create(GroupSpec.builder().name("t-extra").build());
        bean(UsersService.class).create(UserSpec.builder().username("t-tom").email("tom@example.com").password("Passw0rd!x")
                .groups(Set.of("t-team")).build());
    }

    /**
     * Each test starts as service admin, whatever the previous test left logged in.
     */
    @BeforeEach
    void serviceAdmin() {
        ServiceAdmin.login();
    }

    @Test
    void createVerifyRefreshAndRevoke() {
        // A token that lives longer than the revocable threshold (6 hours) is checked against storage when verified.
        CreatedSignedToken created = tokens.createToken(TokenSpec.create().subject(TOM).scope("applied-permissions/user")
                .audience("*@*").expiresIn(DAY).refreshable(true).includeReferenceToken(true).description("ci"));

        // The reference token resolves to the same stored token id as the JWT.
        assertThat(authentication.verifyToken(created.getReferenceToken()).getAccessToken().getTokenId())
                .isEqualTo(created.getToken().getId());
        assertThat(authentication.verifyToken(created.getAccessToken().getTokenValue()).isSuccessful()).isTrue();
        // A search by username finds the new token, so it was stored under t-tom.
        assertThat(tokens.getTokensWithFilters(TokenSearchFilters.builder().username("t-tom").build()))
                .extracting(Token::getId).contains(created.getToken().getId());

        // The third argument is false here and in every other refresh in this class.
        CreatedSignedToken refreshed = tokens.refreshToken(created.getRefreshToken(), TokenSpec.create().subject(TOM)
                .scope("applied-permissions/user").audience("*@*").expiresIn(DAY).refreshable(true), false);
        // Tokens verified before are refused at once, though their verification is cached.
        assertThat(tokens.tokenExists(created.getToken().getId())).isFalse();
        assertThat(authentication.verifyToken(created.getAccessToken().getTokenValue()).getReasonFullMessage())
                .contains("Token was revoked");
        // The reference token of the replaced token is refused as well.
        assertThat(authentication.verifyToken(created.getReferenceToken()).isSuccessful()).isFalse();
        // The refreshed JWT logs in as t-tom when null is passed as the second argument.
        Authentication login = bean(UserAuthenticationService.class).authenticateToken(refreshed.getAccessToken().getTokenValue(), null);
        assertThat(((LoginUser) login.getPrincipal()).getUsername()).isEqualTo("t-tom");

        // After revoking by id, the token is gone from storage and its refresh token is refused
        // with a RuntimeException.
        tokens.revokeTokenById(refreshed.getToken().getId(), false);
        assertThat(tokens.tokenExists(refreshed.getToken().getId())).isFalse();
        assertThatThrownBy(() -> tokens.refreshToken(refreshed.getRefreshToken(), TokenSpec.create().subject(TOM), false))
                .isInstanceOf(RuntimeException.class);
    }

    /**
     * A project admin's search: their own tokens and those of their projects, both under the other filters.
     */
    @Test
    void projectKeysWidenTheUsernameFilterAlone() {
        // t-pat owns the project token, so that token can only match through the project key list,
        // never through the username t-tom.
        bean(UsersService.class).create(UserSpec.builder().username("t-pat").email("pat@example.com").password("Passw0rd!x").build());
        String own = tokens.createToken(TokenSpec.create().subject(TOM).scope("applied-permissions/user").audience("*@*")
                .expiresIn(DAY)).getToken().getId();
        String project = tokens.createToken(TokenSpec.create()
                .subject(new SubjectFQN(bean(AccessNodeIdProvider.class).getAccessServerId(), "users", "t-pat").getFormattedName())
                .scope("applied-permissions/roles:tkp:Developer").projectKey("tkp").audience("*@*").expiresIn(DAY)).getToken().getId();
        TokenStorageService storage = bean(TokenStorageService.class);

        // With username t-tom and project keys [tkp], the result holds both Tom's own token and
        // t-pat's tkp token, so the project keys add matches beyond the username.
        assertThat(storage.findTokensWithFilters("t-tom", null, null, null, ColumnOrder.ISSUED_AT, true, List.of("tkp")))
                .extracting(Token::getId).contains(own, project);
        // Adding Tom's token id as a filter leaves only that token. The other filters therefore
        // also apply to the tokens matched through the project key.
        assertThat(storage.findTokensWithFilters("t-tom", null, null, own, ColumnOrder.ISSUED_AT, true, List.of("tkp")))
                .extracting(Token::getId).containsExactly(own);
    }

    @Test
    void aReferenceTokenIsRefusedOnceItsTokenIsGoneThoughTooShortLivedToBeRevocable() {
        // 600 seconds is below the 6-hour threshold, so this token stays under the revocable
        // limit.
        CreatedSignedToken created = tokens.createToken(TokenSpec.create().subject(TOM).scope("applied-permissions/user")
                .audience("*@*").expiresIn(600L).refreshable(true).includeReferenceToken(true));
        assertThat(authentication.verifyToken(created.getReferenceToken()).isSuccessful()).isTrue();

        tokens.refreshToken(created.getRefreshToken(), TokenSpec.create().subject(TOM).scope("applied-permissions/user")
                .audience("*@*").expiresIn(600L).refreshable(true), false);
        // Refresh removed the token, and its reference token now fails even at this short
        // lifetime.
        assertThat(authentication.verifyToken(created.getReferenceToken()).isSuccessful()).isFalse();
        // The JWT itself is not checked against storage below the revocable threshold.
        assertThat(authentication.verifyToken(created.getAccessToken().getTokenValue()).isSuccessful()).isTrue();
    }

    @Test
    void theScopeDecidesTheGroupsOfATokenLogin() {
        // The plain user scope gives the user's own groups, which here is only t-team.
        assertThat(tokenLogin("applied-permissions/user").getGroups()).containsExactly("t-team");
        // Named groups only, and only those that exist.
        assertThat(tokenLogin("applied-permissions/groups:\"t-extra\",\"t-unknown\"").getGroups()).containsExactly("t-extra");
    }

    @Test
    void audienceOfTheTokenMustNameTheVerifyingService() {
        String jwt = tokens.createToken(TokenSpec.create().subject(TOM).scope("applied-permissions/user")
                .audience("jfrt@*").expiresIn(600L)).getAccessToken().getTokenValue();

        // A token for audience "jfrt@*" is accepted by a jfrt service id and refused by a jfxr one
        // with the same instance part.
        assertThat(authentication.verifyToken(jwt, ServiceId.fromFormattedName("jfrt@01abc")).isSuccessful()).isTrue();
        assertThat(authentication.verifyToken(jwt, ServiceId.fromFormattedName("jfxr@01abc")).isSuccessful()).isFalse();
    }

    /**
     * Creates a 600-second token for Tom with the given scope and logs in with it. It returns the
     * LoginUser, whose groups the scope decided.
     */
    private LoginUser tokenLogin(String scope) {
        String jwt = tokens.createToken(TokenSpec.create().subject(TOM).scope(scope).audience("*@*").expiresIn(600L))
                .getAccessToken().getTokenValue();
        return (LoginUser) bean(UserAuthenticationService.class).authenticateToken(jwt, null).getPrincipal();
    }

    @Test
    void expiredTokensAreRemovedByTheScheduledCleanUp() throws InterruptedException {
        List<String> scheduled = new ArrayList<>();
        // Collects the task name of each scheduled execution, to show the clean-up job is
        // registered with the scheduler.
        bean(JobScheduler.class).getTaskMetrics(execution -> scheduled.add(execution.getTaskInstance().getTaskName()));
        assertThat(scheduled).contains(DistributedExpiredTokenCleanJob.JOB_NAME);
        CreatedSignedToken shortLived = tokens.createToken(TokenSpec.create().subject(TOM).scope("applied-permissions/user")
                .audience("*@*").expiresIn(1L));
        // 1.5 seconds outlasts the one-second lifetime, so the token has expired but is still
        // stored.
        Thread.sleep(1500);
        assertThat(authentication.verifyToken(shortLived.getAccessToken().getTokenValue()).isSuccessful()).isFalse();

        // What the job runs.
        bean(InternalTokenService.class).revokeAllExpiredTokens();
        // The expired token is deleted from storage, not just refused on verify.
        assertThat(tokens.tokenExists(shortLived.getToken().getId())).isFalse();
    }
}
