/*
 * Exercises the access-configuration service against the running test server's database. The tests
 * check what is stored, how many rows the history table gains, and that nothing changes after a
 * refusal.
 */
package org.jalrenor.access.server.service.configuration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.jalrenor.access.server.testsupport.AccessTestServer.bean;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.sql.DataSource;

import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.service.configuration.migration.AccessConfigMigrationVersion;
import org.jalrenor.access.server.service.db.AccessConfigurationStorageServiceImpl;
import org.jalrenor.access.server.testsupport.auth.ServiceAdmin;
import org.jalrenor.common.InvalidConfigurationValuesException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The access configuration the start initialized in the database: an older file is migrated to the current schema,
 * its invalid values repaired, stored and kept in the change history; the same values from the API are refused, and
 * so is a change that a listener of its keys cannot apply.
 */
class AccessConfigurationTest {

    /**
     * Both beans come from the shared test server; the first test restores the configuration, and
     * the other two expect it unchanged.
     */
    private final InternalConfigurationServiceImpl service = bean(InternalConfigurationServiceImpl.class);
    private final AccessConfigurationStorageServiceImpl storage = bean(AccessConfigurationStorageServiceImpl.class);

    @Test
    void oldConfigurationFileIsMigratedSanitizedStoredWithHistory(@TempDir Path dir) throws Exception {
        // The start has already stored a configuration at the latest schema version.
        assertThat(storage.findConfig()).hasValueSatisfying(stored ->
                assertThat(stored.getSchemaVersion()).isEqualTo(AccessConfigMigrationVersion.getLatestVersion()));
        JdbcTemplate db = new JdbcTemplate(bean(DataSource.class));
        // Row count before the update, so the test can expect exactly one new history row.
        int history = db.queryForObject("SELECT COUNT(*) FROM access_configs_history", Integer.class);
        // The current configuration, imported back in finally.
        AccessConfiguration original = service.exportContent();
        Path file = dir.resolve("access.config.yml");
        // The file carries no schema version and uses the key minimum-revocable-expiry, which the
        // stored configuration exposes as the revocable expiry threshold.
        Files.writeString(file, """
                token:
                  revocation:
                    minimum-revocable-expiry: 7200
                  persistency:
                    persistent-expiry-threshold: 9000
                """);
        try {
            service.updateConfiguration(file.toFile());

            AccessConfiguration stored = storage.findConfig().orElseThrow();
            assertThat(stored.getSchemaVersion()).isEqualTo(AccessConfigMigrationVersion.getLatestVersion());
            assertThat(stored.getToken().getRevocation().getRevocableExpiryThreshold()).isEqualTo(7200);
            // The persistent threshold of 9000 comes back as 7200, the revocable threshold from
            // the same file, which is how the repair shows.
            assertThat(stored.getToken().getPersistency().getPersistentExpiryThreshold()).isEqualTo(7200);
            assertThat(db.queryForObject("SELECT COUNT(*) FROM access_configs_history", Integer.class))
                    .isEqualTo(history + 1);
        } finally {
            // Restores the configuration from before the test.
            service.importContent(original, false);
        }
    }

    @Test
    void invalidValuesFromTheApiAreRefused() {
        // Read before the refused call so that the stored value can be compared with it.
        long persistent = service.getConfiguration().getToken().getPersistency().getPersistentExpiryThreshold();

        assertThatThrownBy(() -> service.migrateValidateAndUpdateConfiguration(
                "token:\n  persistency:\n    persistent-expiry-threshold: 999999999\n"))
                .isInstanceOf(InvalidConfigurationValuesException.class);
        // The refusal leaves the stored value as it was.
        assertThat(storage.findConfig().orElseThrow().getToken().getPersistency().getPersistentExpiryThreshold())
                .isEqualTo(persistent);
    }

    @Test
    void aChangeThatAListenerRefusesIsNotKept() {
        String cron = service.getConfiguration().getTask().getRevokeExpiredTokensCron();
        // ConfigurationService is called with a logged-in service admin.
        ServiceAdmin.login();

        // The expired-token clean-up job cannot be scheduled with this value.
        assertThatThrownBy(() -> bean(ConfigurationService.class).mergeConfiguration(
                "task:\n  revoke-expired-tokens-cron: \"every now and then\"\n"))
                .isInstanceOf(IllegalArgumentException.class);
        // Neither the live configuration nor the stored one takes the refused cron.
        assertThat(service.getConfiguration().getTask().getRevokeExpiredTokensCron()).isEqualTo(cron);
        assertThat(storage.findConfig().orElseThrow().getTask().getRevokeExpiredTokensCron()).isEqualTo(cron);
    }
}
