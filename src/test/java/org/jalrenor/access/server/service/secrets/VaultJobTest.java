/*
 * Starts one VaultStandIn for the whole class, with an AppRole login and one secret in a KV1 path
 * and another in a KV2 mount, then drives VaultService on the shared test server with
 * configurations that point at it. config() builds such a configuration with both mounts, so it
 * can only be called after startVault. The tests cover encrypted storage, listing and deletion,
 * secret reads with their audit lines, and the connection test. Each test that saves a config
 * deletes it again so the next one starts clean.
 */
package org.jalrenor.access.server.service.secrets;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import ch.qos.logback.classic.spi.ILoggingEvent;

import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.service.secrets.hashicorp.HashicorpSecretEngineEnum;
import org.jalrenor.access.server.service.secrets.hashicorp.HashicorpVaultAppRoleAuthModel;
import org.jalrenor.access.server.service.secrets.hashicorp.HashicorpVaultConfigurationModel;
import org.jalrenor.access.server.service.secrets.hashicorp.HashicorpVaultMountModel;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.jalrenor.access.server.testsupport.other.LogCapture;
import org.jalrenor.access.server.testsupport.perms.Principals;
import org.jalrenor.stubs.vault.VaultStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Vault configurations of the program and secret reads through them from a local stand-in of the Vault API.
 */
class VaultJobTest {

    private static final ConfigurableApplicationContext context = AccessTestServer.context();
    /**
     * Static because it is started once before all tests and closed after them; config() reads its
     * URL.
     */
    private static VaultStandIn vault;
    private final VaultService vaultService = context.getBean(VaultService.class);

    @BeforeAll
    static void startVault() throws Exception {
        // Only this role id and secret id can log in, so config with "vt-secret-id" authenticates
        // and any other secret id fails.
        vault = new VaultStandIn("vt-role", "vt-secret-id");
        // The KV1 secret is stored under its full path including the mount, while the KV2 secret
        // gives the mount and the path inside it separately.
        vault.putKv1("kv1/app/db", Map.of("password", "kv1-pass"));
        vault.putKv2("kv2", "app/db", Map.of("password", "kv2-pass"));
    }

    @AfterAll
    static void stopVault() {
        vault.close();
    }

    @BeforeEach
    void loginAsAdmin() {
        // Every test runs as admin, which is the name the audit lines report.
        Principals.loginAsAdmin(context);
    }

    private static VaultConfigurationWrapper config(String key, String secretId) {
        return VaultConfigurationWrapper.builder().key(key).config(HashicorpVaultConfigurationModel.builder()
                .url(URI.create(vault.getUrl()))
                .auth(HashicorpVaultAppRoleAuthModel.builder().roleId("vt-role").secretId(secretId).build())
                .mounts(List.of(HashicorpVaultMountModel.builder().path("kv1").type(HashicorpSecretEngineEnum.KV1).build(),
                        HashicorpVaultMountModel.builder().path("kv2").type(HashicorpSecretEngineEnum.KV2).build()))
                .build()).build();
    }

    @Test
    void configsAreStoredEncryptedListedRedactedAndDeleted() {
        vaultService.saveConfig(config("vtmain", "vt-secret-id"));

        // In the listing the secret id is present but not in plain form.
        assertThat(vaultService.getConfigs()).filteredOn(c -> c.getKey().equals("vtmain")).singleElement()
                .satisfies(c -> assertThat(((HashicorpVaultAppRoleAuthModel) ((HashicorpVaultConfigurationModel) c.getConfig())
                        .getAuth()).getSecretId()).isNotBlank().isNotEqualTo("vt-secret-id"));
        // The raw row under vault.config is read straight through JDBC, past the service.
        String stored = new JdbcTemplate(context.getBean("dataSource", DataSource.class)).queryForObject(
                "SELECT configuration FROM access_platform_config WHERE config_key = ?", String.class, "vault.config");
        // Neither the secret id nor the config key appears in the stored text, so the whole stored
        // configuration is unreadable, not just the secret.
        assertThat(stored).doesNotContain("vt-secret-id", "vtmain");

        vaultService.deleteConfig("vtmain");
        assertThat(vaultService.getConfigs()).noneMatch(c -> c.getKey().equals("vtmain"));
        // Deleting a key a second time fails with NotFoundException.
        assertThatThrownBy(() -> vaultService.deleteConfig("vtmain")).isInstanceOf(NotFoundException.class);
        // The keys "System" and "v" are both refused when saving.
        assertThatThrownBy(() -> vaultService.saveConfig(config("System", "x"))).isInstanceOf(BadRequestException.class);
        assertThatThrownBy(() -> vaultService.saveConfig(config("v", "x"))).isInstanceOf(BadRequestException.class);
    }

    @Test
    void secretsAreReadFromKv1AndKv2AndEachReadIsAudited() {
        vaultService.saveConfig(config("vtread", "vt-secret-id"));
        try (LogCapture audit = new LogCapture(VaultAuditor.class)) {
            assertThat(vaultService.getSecretValue(URI.create("vault://vtread/kv1/app/db#password"))).hasValue("kv1-pass");
            assertThat(vaultService.getSecretValue(URI.create("vault://vtread/kv2/app/db#password"))).hasValue("kv2-pass");
            // A field missing from an existing secret gives an empty result, not an error.
            assertThat(vaultService.getSecretValue(URI.create("vault://vtread/kv2/app/db#user"))).isEmpty();
            // A mount not in the configuration and a config key that does not exist both count as
            // a bad secret URI.
            assertThatThrownBy(() -> vaultService.getSecretValue(URI.create("vault://vtread/other/app#password")))
                    .isInstanceOf(VaultException.BadSecretUriException.class);
            assertThatThrownBy(() -> vaultService.getSecretValue(URI.create("vault://nosuchvault/kv1/app/db#password")))
                    .isInstanceOf(VaultException.BadSecretUriException.class);

            // Only the two successful reads are audited, in call order; the empty read and the two
            // refused URIs write no audit line.
            assertThat(audit.events()).extracting(ILoggingEvent::getFormattedMessage).containsExactly(
                    "[AUDIT] Secret vault://vtread/kv1/app/db#password read by admin",
                    "[AUDIT] Secret vault://vtread/kv2/app/db#password read by admin");
        } finally {
            // Deleting in finally removes the config even when an assertion fails, so later tests
            // do not see it.
            vaultService.deleteConfig("vtread");
        }
    }

    @Test
    void connectionTestTellsSuccessFromBadCredentials() {
        // testConfig checks a configuration that has not been saved and tells a successful login
        // from rejected credentials.
        assertThat(vaultService.testConfig(config("vttest", "vt-secret-id")).getResult())
                .isEqualTo(VaultTestConnectionResult.VaultTestConnectionResultEnum.SUCCESS);
        assertThat(vaultService.testConfig(config("vttest", "wrong")).getResult())
                .isEqualTo(VaultTestConnectionResult.VaultTestConnectionResultEnum.AUTHENTICATION_ERROR);
    }
}
