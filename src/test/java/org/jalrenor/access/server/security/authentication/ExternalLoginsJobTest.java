/*
 * Drives the logins that come from outside the password form: a username passed on by an HTTP SSO
 * proxy, a username taken from a client certificate, an AWS assumed role confirmed through an STS,
 * the CLI's browser-confirmed login, and TOTP-based MFA enrolment. Every test starts as the
 * service admin. Each setting a test turns on (SSO settings, the mTLS spec, the MFA provider list)
 * is put back in a finally block, so later tests run without it. The AWS test builds its requests
 * from one header map and varies only the session token or the date to show which change is
 * refused. certificate() makes a fresh self-signed PEM certificate for each mTLS attempt.
 */
package org.jalrenor.access.server.security.authentication;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.jalrenor.access.server.testsupport.AccessTestServer.bean;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.exception.LoginFailedException;
import org.jalrenor.access.server.model.authentication.HttpSsoSetting;
import org.jalrenor.access.server.security.authentication.aws.AwsHeaderInterceptor;
import org.jalrenor.access.server.security.authentication.aws.AwsHeaderValidationException;
import org.jalrenor.access.server.service.auth.JfrogClientLoginService;
import org.jalrenor.access.server.service.auth.UserAuthenticationService;
import org.jalrenor.access.server.service.auth.aws.AwsAssumedRoleAuthenticationToken;
import org.jalrenor.access.server.service.auth.httpsso.HttpSsoSettingService;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.auth.multifactor.MultiFactorAuthenticationService;
import org.jalrenor.access.server.service.auth.multifactor.UserEnrollData;
import org.jalrenor.access.server.service.cloud.aws.AwsClient;
import org.jalrenor.access.server.service.cloud.aws.AwsService;
import org.jalrenor.access.server.service.cloud.aws.GetCallerIdentityResult;
import org.jalrenor.access.server.service.configuration.ConfigurationService;
import org.jalrenor.access.server.service.configuration.MTlsConfigurationSpec;
import org.jalrenor.access.server.service.user.UserSpec;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.jalrenor.access.server.testsupport.auth.ServiceAdmin;
import org.jalrenor.access.server.testsupport.perms.Principals;
import org.jalrenor.access.user.UserMFAStatus;
import org.jalrenor.stubs.aws.AwsStsStandIn;
import org.jboss.aerogear.security.otp.Totp;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * The logins of other services and clients: HTTP SSO from a proxy, mTLS client certificates, AWS assumed roles
 * (through a stand-in STS), the CLI's web login, and MFA (TOTP) enrolment and verification.
 */
class ExternalLoginsJobTest {

    /**
     * Both beans are looked up once per test instance and shared by the tests below.
     */
    private final UserAuthenticationService login = bean(UserAuthenticationService.class);
    private final UsersService users = bean(UsersService.class);

    @BeforeEach
    void serviceAdmin() {
        // Each test starts as the service admin, since several of them create users or change
        // settings under that login.
        ServiceAdmin.login();
    }

    @Test
    void httpSsoLoginTrustsTheProxiedUsernameOnlyWhenEnabled() {
        HttpSsoSettingService settings = bean(HttpSsoSettingService.class);
        // With proxying not enabled, the proxied username is refused outright.
        assertThatThrownBy(() -> login.authenticateHttpSso("x-hugo")).isInstanceOf(AuthenticationException.class);
        // Enabling both proxying and user auto-creation lets an unknown name log in; x-hugo is
        // created in the HTTPSSO realm, which the next assertions check on the principal and on
        // the stored user.
        settings.upsertHttpSsoSettings(HttpSsoSetting.builder().httpSsoProxied(true).autoCreateUser(true).build());
        try {
            LoginUser hugo = (LoginUser) login.authenticateHttpSso("x-hugo").getPrincipal();
            assertThat(hugo.getRealm()).isEqualTo(Realm.HTTPSSO);
            assertThat(users.findByUsername("x-hugo").getRealm()).isEqualTo(Realm.HTTPSSO);
        } finally {
            // Proxying is switched off again even if an assertion fails, so the other tests still
            // see SSO disabled.
            settings.upsertHttpSsoSettings(HttpSsoSetting.builder().httpSsoProxied(false).build());
        }
    }

    @Test
    void mtlsLoginTakesTheUsernameFromTheCertificate() throws Exception {
        ConfigurationService configuration = bean(ConfigurationService.class);
        // The current spec is kept so the finally block can restore it exactly.
        MTlsConfigurationSpec previous = configuration.getMTlsConfigurationSpec();
        // The spec reads the certificate from the X-Client-Cert header, caches for 60 seconds and
        // takes the username from the regex group: for a subject CN of user-x-mia, the group (.*)
        // captures x-mia.
        configuration.setMTlsConfigurationSpec(MTlsConfigurationSpec.builder().enabled(true).headerName("X-Client-Cert")
                .cacheExpirySecs(60).extractionRegex("user-(.*)").build());
        try {
            assertThat(((LoginUser) login.authenticateMtls(certificate("CN=user-x-mia")).getPrincipal()).getUsername()).isEqualTo("x-mia");
            // A subject that does not match the regex yields no username, and the login is
            // refused.
            assertThatThrownBy(() -> login.authenticateMtls(certificate("CN=robot-7"))).isInstanceOf(AuthenticationException.class);
        } finally {
            configuration.setMTlsConfigurationSpec(previous);
        }
    }

    @Test
    void awsAssumedRoleLogsInTheUserHoldingTheRole() throws Exception {
        // x-dana is bound to the deployer role, so only an STS identity for that role should log
        // in as this user.
        users.create(UserSpec.builder().username("x-dana").email("dana@example.com").password("Passw0rd!x").build());
        bean(AwsService.class).setUserIamRole("x-dana", "arn:aws:iam::123456789012:role/deployer");
        // The STS listens on the test server's STS port for the length of the try block and is
        // closed afterwards.
        try (AwsStsStandIn sts = new AwsStsStandIn(AccessTestServer.STS_PORT)) {
            // Each session token the STS knows answers with the assumed-role identity given here.
            sts.addSession("session-1", "arn:aws:sts::123456789012:assumed-role/deployer/build-7");
            // The request date is one minute in the past, formatted in UTC in the compact form the
            // x-amz-date header uses, so it passes the freshness check that the stale request at
            // the end fails.
            String date = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC).format(Instant.now().minusSeconds(60));
            Map<String, String> headers = Map.of(
                    "authorization", "AWS4-ECDSA-P256-SHA256 Credential=AKIDEXAMPLE/20250101/us-east-1/sts/aws4_request, SignedHeaders=host;x-amz-date, Signature=abc",
                    "x-amz-date", date, "x-amz-security-token", "session-1", "x-amz-region-set", "us-east-1");
            MockHttpServletRequest request = new MockHttpServletRequest();
            headers.forEach(request::addHeader);
            // validate throws on a bad header set, so reaching the next line means the fresh
            // headers were accepted.
            bean(AwsHeaderInterceptor.class).validate(request);

            // The STS call with the session-1 token returns the deployer identity, which the token
            // below carries into the authentication manager.
            GetCallerIdentityResult identity = bean(AwsClient.class).getCallerIdentity(headers, null)
                    .getCallerIdentityResponse().getCallerIdentityResult();
            UserDetails dana = (UserDetails) bean(AuthenticationManager.class)
                    .authenticate(new AwsAssumedRoleAuthenticationToken("x-dana", identity)).getPrincipal();
            assertThat(dana.getUsername()).isEqualTo("x-dana");
            // A token exchange for the user who logged in by role yields a token with the user's
            // applied-permissions scope.
            assertThat(bean(AwsService.class).tokenExchange("x-dana", 60L, null).getScope()).isEqualTo("applied-permissions/user");

            // Once the user holds another role, the old one logs in no more, also while the user is cached.
            bean(AwsService.class).setUserIamRole("x-dana", "arn:aws:iam::123456789012:role/releaser");
            sts.addSession("session-2", "arn:aws:sts::123456789012:assumed-role/releaser/build-8");
            // A copy of the headers with only the session token changed gives the releaser
            // identity.
            Map<String, String> releaserHeaders = new HashMap<>(headers);
            releaserHeaders.put("x-amz-security-token", "session-2");
            GetCallerIdentityResult releaser = bean(AwsClient.class).getCallerIdentity(releaserHeaders, null)
                    .getCallerIdentityResponse().getCallerIdentityResult();
            // The releaser identity now logs in without an exception, while the deployer identity
            // from before is refused although it is unchanged.
            bean(AuthenticationManager.class).authenticate(new AwsAssumedRoleAuthenticationToken("x-dana", releaser));
            assertThatThrownBy(() -> bean(AuthenticationManager.class).authenticate(new AwsAssumedRoleAuthenticationToken("x-dana", identity)))
                    .isInstanceOf(AuthenticationException.class);

            // The stale request differs only in its x-amz-date; removeHeader runs first because
            // addHeader on a mock request adds a second value instead of replacing the first.
            MockHttpServletRequest stale = new MockHttpServletRequest();
            headers.forEach(stale::addHeader);
            stale.removeHeader("x-amz-date");
            stale.addHeader("x-amz-date", "20200101T000000Z");
            assertThatThrownBy(() -> bean(AwsHeaderInterceptor.class).validate(stale)).isInstanceOf(AwsHeaderValidationException.class);
        }
    }

    @Test
    void cliWebLoginHandsTheLoggedInUserATokenOnce() {
        users.create(UserSpec.builder().username("x-cli").email("cli@example.com").password("Passw0rd!x").build());
        JfrogClientLoginService cli = bean(JfrogClientLoginService.class);
        // A random session id keeps this test's login request apart from any other.
        String session = UUID.randomUUID().toString();

        // Registering the session alone is not enough: asking for a token before the browser
        // confirms it throws IllegalArgumentException.
        cli.jfrogClientLoginRequest(session);
        assertThatThrownBy(() -> cli.generateJfrogClientLoginToken(session)).isInstanceOf(IllegalArgumentException.class);
        // The user confirms the session in the browser, logged in as themselves.
        Principals.loginAs(AccessTestServer.context(), "x-cli");
        // Confirming the session while x-cli is logged in ties the session to that user.
        cli.jfrogClientLoginResponse(session);

        // The token produced now authenticates as x-cli, and a second request for the same session
        // is refused, so each confirmed session yields its token once.
        String token = cli.generateJfrogClientLoginToken(session).getAccessToken();
        assertThat(((LoginUser) login.authenticateToken(token, null).getPrincipal()).getUsername()).isEqualTo("x-cli");
        assertThatThrownBy(() -> cli.generateJfrogClientLoginToken(session)).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void mfaEnrolmentIsVerifiedWithATotpCode() {
        users.create(UserSpec.builder().username("x-otto").email("otto@example.com").password("Passw0rd!x").build());
        MultiFactorAuthenticationService mfa = bean(MultiFactorAuthenticationService.class);
        // Enables the single MFA provider this test enrols with; the finally block sets an empty
        // list so MFA is off for the other tests.
        mfa.setConfiguration(List.of("google"));
        try {
            // Enrolment returns the secret key and leaves the user in the ENROLL status until a
            // code is verified.
            UserEnrollData enrolment = mfa.enrollUser("google", "x-otto");
            assertThat(mfa.resolveUserStatus("x-otto")).isEqualTo(UserMFAStatus.ENROLL);
            // A fixed code that does not match the current time step fails with
            // LoginFailedException.
            assertThatThrownBy(() -> mfa.verifyUser("google", "x-otto", "000000")).isInstanceOf(LoginFailedException.class);
            // Totp computes the current code from the enrolment key; the service accepts it and
            // then reports the user as VERIFY.
            mfa.verifyUser("google", "x-otto", new Totp(enrolment.getKey()).now());
            assertThat(mfa.resolveUserStatus("x-otto")).isEqualTo(UserMFAStatus.VERIFY);
        } finally {
            mfa.setConfiguration(List.of());
        }
    }

    /**
     * Builds a self-signed certificate for the given subject and returns it in PEM form for the
     * mTLS header.
     */
    private static String certificate(String subject) throws Exception {
        // A fresh 2048-bit RSA key pair is made on each call, and its private key only signs this
        // certificate.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name(subject);
        // Issuer and subject are the same name and the serial is 1; validity runs from one minute
        // before now to one hour after (3_600_000 ms), and the signature is SHA256withRSA.
        byte[] encoded = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(System.currentTimeMillis() - 60_000), new Date(System.currentTimeMillis() + 3_600_000), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()))).getEncoded();
        // The MIME encoder breaks the Base64 text into lines of at most 76 characters, wrapped
        // between the BEGIN and END markers.
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(encoded) + "\n-----END CERTIFICATE-----\n";
    }
}
