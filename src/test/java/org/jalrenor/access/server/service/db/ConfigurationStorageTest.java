/*
 * Runs three refusal checks on the shared test server's database: a second service id, a repeated
 * insert of shared data, and a platform configuration whose revision is not newer. Each test
 * checks the stored value after the refusal.
 */
package org.jalrenor.access.server.service.db;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.charset.StandardCharsets;

import org.jalrenor.access.server.config.AccessSharedDataImpl;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.service.platformconfig.OutdatedConfigurationException;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigEntity;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.junit.jupiter.api.Test;

/**
 * Shared data (access_configs) and platform configuration (access_platform_config) through the program's storage
 * services on Derby: the refusals no job test reaches.
 */
class ConfigurationStorageTest {

    @Test
    void theStoredServiceIdStays() {
        AccessSharedDataConfigurationStorageService shared =
                AccessTestServer.bean(AccessSharedDataConfigurationStorageService.class);
        // The service id stored when the server started.
        String serviceId = shared.findServiceId().orElseThrow();
        // The first stored service id stays: a second insert is refused.
        assertThatThrownBy(() -> shared.insertServiceId("jfac@other")).isInstanceOf(AccessStorageException.class);
        // The stored id is unchanged after the refusal.
        assertThat(shared.findServiceId()).hasValue(serviceId);
    }

    @Test
    void sharedDataIsInsertedOnceThenUpdated() {
        AccessSharedDataConfigurationStorageService shared =
                AccessTestServer.bean(AccessSharedDataConfigurationStorageService.class);
        // With true, saveConfig inserts: the first call creates the row, and a second call with
        // the same name is refused.
        assertThat(shared.saveConfig(new AccessSharedDataImpl("cf-shared", bytes("one")), true)).isTrue();
        assertThatThrownBy(() -> shared.saveConfig(new AccessSharedDataImpl("cf-shared", bytes("two")), true))
                .isInstanceOf(AlreadyExistsException.class);
        // With false it updates the existing row, so the stored bytes become "two".
        assertThat(shared.saveConfig(new AccessSharedDataImpl("cf-shared", bytes("two")), false)).isTrue();
        assertThat(shared.findConfig("cf-shared")).isEqualTo(bytes("two"));
    }

    @Test
    void platformConfigTakesOnlyNewerRevisions() {
        PlatformConfigStorage platform = AccessTestServer.bean(PlatformConfigStorage.class);
        PlatformConfigEntity first = PlatformConfigEntity.builder().configKey("cf.platform.a").config("{\"v\":1}")
                .revision(1).build();
        // Revision 1 is stored first.
        platform.saveConfig(first);
        // An equal revision with other content is refused as outdated.
        assertThatThrownBy(() -> platform.saveConfig(first.toBuilder().config("{\"v\":0}").build()))
                .isInstanceOf(OutdatedConfigurationException.class);
        // Revision 2 replaces the stored entry.
        platform.saveConfig(first.toBuilder().config("{\"v\":2}").revision(2).build());
        assertThat(platform.getConfig("cf.platform.a")).hasValueSatisfying(config -> {
            assertThat(config.getConfig()).isEqualTo("{\"v\":2}");
            assertThat(config.getRevision()).isEqualTo(2);
        });
        // Deletes the key so that no test row stays behind.
        platform.deleteConfig("cf.platform.a");
    }

    private static byte[] bytes(String text) {
        // UTF-8 bytes; AssertJ compares arrays by content, so findConfig's result matches a fresh
        // copy.
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
