/*
 * Writes installer files into the shared server's home, then reruns the start-up step that
 * consumes each one. initializeServer handles the credentials and the token request,
 * createOrUpdateAdminCredentials is called directly for the permission check, and
 * JFConfigService.init reads the security YAML. Each test then checks the result through the
 * program's beans and asserts that a consumed file was deleted. Files or settings a test leaves
 * behind on failure are removed in finally blocks.
 */
package org.jalrenor.access.server.bootstrap;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.jalrenor.access.server.testsupport.AccessTestServer.bean;

import com.nimbusds.jwt.SignedJWT;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;

import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.security.encoder.HashEncoderService;
import org.jalrenor.access.server.service.auth.ldap.LdapSettingServiceImpl;
import org.jalrenor.access.server.service.db.UserStorageService;
import org.jalrenor.access.server.service.jfconfig.JFConfigService;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.jalrenor.common.JsonUtils;
import org.junit.jupiter.api.Test;

/**
 * The files an installer drops in the home for the next start: admin credentials (etc/bootstrap.creds), the request
 * for an initial admin token (bootstrap/.../generate.token.json) and login provider settings
 * (etc/access.security.bootstrap.yml). They are dropped in the running test server's home and taken in by the
 * program's own start-up sequence (the bootstrap run again, and the JFConfig start that raises the ready event).
 */
class BootstrapFilesTest {

    private final AccessHome home = AccessTestServer.home();
    /**
     * Shared by the tests and by writeCreds, which fills it.
     */
    private final Path creds = home.getEtcDir().toPath().resolve("bootstrap.creds");

    @Test
    void bootstrapTakesCredentialsAndInitialAdminTokenFromTheHome() throws Exception {
        // Owner-only read and write is the permission set the bootstrap accepts.
        writeCreds("rw-------");
        Path generateToken = home.getBootstrapAccessGenerateTokenFile().toPath();
        Files.createDirectories(generateToken.getParent());
        // An empty JSON object is enough to request the initial admin token.
        Files.writeString(generateToken, "{}");

        bean(AccessServerBootstrapImpl.class).initializeServer();

        assertThat(bean(AccessServerBootstrapImpl.class).isReady()).isTrue();
        // A consumed credentials file is deleted.
        assertThat(creds).doesNotExist();
        User user = bean(UserStorageService.class).findUserByUsername("boot-admin").orElseThrow();
        assertThat(bean(HashEncoderService.class).matches("Boot-pass=1", user.getPassword())).isTrue();
        assertThat(user.getAllowedIps()).containsExactlyInAnyOrder("127.0.0.1", "10.0.0.1");
        assertThat(generateToken).doesNotExist();
        // The token file is JSON whose token field holds the signed JWT. Its subject ends in
        // /users/admin, so it is issued for admin, not for the boot-admin from the credentials
        // file.
        Map<?, ?> tokenJson = JsonUtils.getInstance().readValue(
                Files.readString(home.getInitialAdminTokenFile().toPath()), Map.class);
        SignedJWT token = SignedJWT.parse((String) tokenJson.get("token"));
        assertThat(token.getJWTClaimsSet().getSubject()).endsWith("/users/admin");
    }

    @Test
    void credentialsFileReadableByOthersIsRefused() throws Exception {
        // World-readable permissions make the bootstrap refuse the file with the given message and
        // leave the file in place. The finally block removes it so later tests start without it.
        writeCreds("rw-r--r--");
        try {
            assertThatThrownBy(() -> bean(AccessAdminBootstrap.class).createOrUpdateAdminCredentials(false))
                    .hasMessage("Failed to bootstrap initial access credentials.");
            assertThat(creds).exists();
        } finally {
            Files.deleteIfExists(creds);
        }
    }

    @Test
    void securitySettingsAreTakenFromTheBootstrapYaml() throws Exception {
        Path yaml = home.getEtcDir().toPath().resolve("access.security.bootstrap.yml");
        Files.writeString(yaml, """
                security:
                  ldapSettings:
                    boot-ldap:
                      enabled: false
                      ldapUrl: "ldap://127.0.0.1:10389/dc=example,dc=org"
                      userDnPattern: "uid={0},ou=people"
                """);
        LdapSettingServiceImpl ldapSettings = bean(LdapSettingServiceImpl.class);
        try {
            // init reads the YAML, imports the LDAP setting named boot-ldap and deletes the file.
            bean(JFConfigService.class).init();

            assertThat(ldapSettings.get("boot-ldap")).hasValueSatisfying(setting ->
                    assertThat(setting.getUserDnPattern()).isEqualTo("uid={0},ou=people"));
            assertThat(yaml).doesNotExist();
        } finally {
            // The imported setting is deleted even when an assertion fails.
            ldapSettings.delete("boot-ldap");
        }
    }

    private void writeCreds(String permissions) throws Exception {
        Files.writeString(creds, "boot-admin@127.0.0.1,10.0.0.1=Boot-pass=1\n");
        Files.setPosixFilePermissions(creds, PosixFilePermissions.fromString(permissions));
    }
}
