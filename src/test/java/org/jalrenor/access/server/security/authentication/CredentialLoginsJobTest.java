/*
 * Checks the logins that take something other than a typed password, each through the program's
 * own beans. One user, c-cleo, is created once for the class, and every test starts logged in as
 * the service admin. Each test then obtains a credential for that user (an API key, the encrypted
 * password from an unlocked profile, a remember-me token in a cookie) and expects the login
 * service to map it back to c-cleo, or to refuse it once it no longer holds. The anonymous test
 * turns a configuration flag on and sets it off again in a finally block, so later tests see it
 * off.
 */
package org.jalrenor.access.server.security.authentication;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.jalrenor.access.server.testsupport.AccessTestServer.bean;

import jakarta.servlet.http.Cookie;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.jalrenor.access.common.SubjectFQN;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.service.apikey.ApiKeyService;
import org.jalrenor.access.server.service.auth.UserAuthenticationService;
import org.jalrenor.access.server.service.auth.UsernameApiKeyAuthenticationToken;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.configuration.ConfigurationService;
import org.jalrenor.access.server.service.token.TokenService;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.access.server.service.user.UserSpec;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.server.testsupport.auth.ServiceAdmin;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

/**
 * Logins with other credentials than the password: API key, encrypted password, remember-me cookie, anonymous.
 */
class CredentialLoginsJobTest {

    /**
     * The authenticate, uiLogin and unlockUserProfile calls below all go through this one bean,
     * looked up once per test instance.
     */
    private final UserAuthenticationService login = bean(UserAuthenticationService.class);

    /**
     * Runs once before all tests, so the user exists for each of them; the service admin logs in
     * first so that create runs under that login.
     */
    @BeforeAll
    static void user() {
        ServiceAdmin.login();
        bean(UsersService.class).create(UserSpec.builder().username("c-cleo").email("cleo@example.com").password("Passw0rd!x").build());
    }

    /**
     * Every test starts from the service admin's login, whatever the previous test left in place.
     */
    @BeforeEach
    void serviceAdmin() {
        ServiceAdmin.login();
    }

    @Test
    void apiKeyLogsInUntilRevoked() {
        ApiKeyService apiKeys = bean(ApiKeyService.class);
        // Returns the key value itself, which the test then presents in place of a password.
        String apiKey = apiKeys.upsertApiKey("c-cleo");

        Authentication authentication = login.authenticate("c-cleo", apiKey);
        assertThat(authentication).isInstanceOf(UsernameApiKeyAuthenticationToken.class);
        assertThat(((LoginUser) authentication.getPrincipal()).getUsername()).isEqualTo("c-cleo");
        // With a null username the key alone still resolves to c-cleo, whereas a different
        // username with the same key is refused on the next line.
        assertThat(((LoginUser) login.authenticate(null, apiKey).getPrincipal()).getUsername()).isEqualTo("c-cleo");
        assertThatThrownBy(() -> login.authenticate("c-other", apiKey)).isInstanceOf(AuthenticationException.class);

        // After revoking, getApiKey is empty and the very key that worked above must now fail.
        apiKeys.revokeApiKey("c-cleo");
        assertThat(apiKeys.getApiKey("c-cleo")).isEmpty();
        assertThatThrownBy(() -> login.authenticate("c-cleo", apiKey)).isInstanceOf(AuthenticationException.class);
    }

    @Test
    void encryptedPasswordFromTheProfileLogsIn() {
        // Unlocking with the real password hands back a LoginUser whose password is not the typed
        // one but a non-blank encrypted form of it.
        LoginUser unlocked = login.unlockUserProfile("c-cleo", "Passw0rd!x");

        assertThat(unlocked.getPassword()).isNotBlank().isNotEqualTo("Passw0rd!x");
        // authenticate accepts that encrypted form in place of the password, while uiLogin below
        // refuses it.
        assertThat(login.authenticate("c-cleo", unlocked.getPassword()).isAuthenticated()).isTrue();
        // The UI login takes the password as typed only.
        assertThatThrownBy(() -> login.uiLogin("c-cleo", unlocked.getPassword())).isInstanceOf(AuthenticationException.class);
    }

    @Test
    void rememberMeCookieLogsInWithARememberMeToken() {
        // The token subject is the qualified name built from this server's id, the "users" kind
        // and the username, so the token points at c-cleo on this server.
        String subject = new SubjectFQN(bean(AccessNodeIdProvider.class).getAccessServerId(), "users", "c-cleo").getFormattedName();
        TokenService tokens = bean(TokenService.class);
        // Both tokens share subject, audience and a 600-second lifetime and differ only in scope,
        // so the second one shows that the scope alone decides whether the cookie logs in.
        String rememberMe = tokens.createToken(TokenSpec.create().subject(subject).scope("authentication:remember-me")
                .audience("*@*").expiresIn(600L)).getAccessToken().getTokenValue();
        String other = tokens.createToken(TokenSpec.create().subject(subject).scope("applied-permissions/user")
                .audience("*@*").expiresIn(600L)).getAccessToken().getTokenValue();

        // autoLogin reads the cookie built by withCookie and yields an authentication for c-cleo.
        Authentication authentication = bean(RememberMeService.class).autoLogin(withCookie(rememberMe), new MockHttpServletResponse());
        assertThat(((LoginUser) authentication.getPrincipal()).getUsername()).isEqualTo("c-cleo");
        // The same call with a token of another scope returns null instead of throwing.
        assertThat(bean(RememberMeService.class).autoLogin(withCookie(other), new MockHttpServletResponse())).isNull();
    }

    @Test
    void anonymousLogsInOnlyWhenAnonymousAccessIsOn() throws Exception {
        ConfigurationService configuration = bean(ConfigurationService.class);
        // With anonymous access off, the anonymous user with an empty password is refused.
        assertThatThrownBy(() -> login.uiLogin("anonymous", "")).isInstanceOf(AuthenticationException.class);
        // The YAML fragment is merged into the live configuration; the finally block merges the
        // opposite value so the flag does not carry over into other tests.
        configuration.mergeConfiguration("security:\n  anonymous-access-enabled: true\n");
        try {
            Authentication authentication = login.uiLogin("anonymous", "");
            // Once enabled, uiLogin returns an AnonymousAuthenticationToken rather than a
            // username-password one.
            assertThat(authentication).isInstanceOf(AnonymousAuthenticationToken.class);
            assertThat(((LoginUser) authentication.getPrincipal()).getUsername()).isEqualTo("anonymous");
        } finally {
            configuration.mergeConfiguration("security:\n  anonymous-access-enabled: false\n");
        }
    }

    private static MockHttpServletRequest withCookie(String token) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // The cookie value is the token's UTF-8 bytes in Base64 without trailing '=' padding; a
        // 5-byte value, for example, becomes 7 characters instead of 8.
        String value = Base64.getEncoder().withoutPadding().encodeToString(token.getBytes(StandardCharsets.UTF_8));
        // The cookie takes the name that RememberMeService reads the token from.
        request.setCookies(new Cookie(RememberMeService.SPRING_SECURITY_REMEMBER_ME_COOKIE, value));
        return request;
    }
}
