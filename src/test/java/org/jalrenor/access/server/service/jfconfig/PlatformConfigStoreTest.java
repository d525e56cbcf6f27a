/*
 * Exercises the platform config store on the database. JFConfigService sets, reads, atomically
 * updates, lists by pattern and deletes keys. PlatformConfigStorage exports and imports the whole
 * content as a backup. The value helper reads through JFConfigService, which returns secrets in
 * plain text. Direct storage reads show the stored form, which differs for secrets. Each test
 * removes or restores every key it writes, under the comm.test and comm.backup prefixes and the
 * two extra keys of the import.
 */
package org.jalrenor.access.server.service.jfconfig;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.server.service.db.PlatformConfigStorage;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigEntity;
import org.junit.jupiter.api.Test;

import static org.jalrenor.access.server.testsupport.AccessTestServer.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The platform config store on the program's database (JFConfig off, as by default).
 */
class PlatformConfigStoreTest {

    @Test
    void keysAreSetReadUpdatedAtomicallyAndDeleted() {
        JFConfigService store = bean(JFConfigService.class);
        // Checked first because the rest of the test relies on the database path.
        assertFalse(store.isJFConfigEnabled());

        store.setConfig(ConfigModel.newBuilder().setConfigKey("comm.test.plain").setConfig("one").build());
        store.setConfig(ConfigModel.newBuilder().setConfigKey("comm.test.secret").setConfig("hidden").setIsSecret(true).build());
        assertEquals("one", value("comm.test.plain"));
        assertEquals("hidden", value("comm.test.secret"));

        // The function receives the current value and its result is stored: one becomes one+two.
        store.setConfigAtomic("comm.test.plain", old -> old + "+two");
        // The predicate sees one+two, which contains two, so it returns false and "not kept" is
        // never written.
        store.setConfigAtomicWithPredicate("comm.test.plain", old -> "not kept", old -> !old.contains("two"));
        // A missing key reaches the function as null, so the counter starts at 1; a key that held
        // 1 would become 11.
        store.setConfigsAtomic(Map.of("comm.test.counter", old -> old == null ? "1" : old + "1"));
        assertEquals("one+two", value("comm.test.plain"));
        assertEquals("1", value("comm.test.counter"));
        // an atomic update keeps a secret encrypted in the store
        store.setConfigAtomic("comm.test.secret", old -> old + "+more");
        // Read directly from storage to see the stored form rather than the value the service
        // returns.
        PlatformConfigEntity storedSecret = bean(PlatformConfigStorage.class).getConfig("comm.test.secret").orElseThrow();
        assertEquals("hidden+more", value("comm.test.secret"));
        assertTrue(storedSecret.isSecret());
        // The stored text differs from the plain value, so the atomic update encrypted the new
        // secret again.
        assertNotEquals("hidden+more", storedSecret.getConfig());
        assertEquals(List.of("comm.test.counter", "comm.test.plain", "comm.test.secret"),
                store.getConfigByPattern("comm.test.*").stream().map(ConfigModel::getConfigKey).sorted().toList());

        store.deleteConfig("comm.test.plain");
        store.deleteConfigs(List.of("comm.test.secret", "comm.test.counter"));
        assertTrue(store.getConfigByPattern("comm.test.*").isEmpty());
    }

    /**
     * Export and import of the store on the database path: the backup content of {@link PlatformConfigStorage}.
     * Secrets leave in plain text and are encrypted again on import (worker secrets by the worker transformer);
     * entitlement keys are not imported.
     */
    @Test
    void configsAreExportedAndImportedBackOnTheDatabase() throws Exception {
        PlatformConfigStorage storage = bean(PlatformConfigStorage.class);
        List<PlatformConfigEntity> before = storage.exportContent();
        // A copy, so before stays unchanged and can be imported back in the finally block.
        List<PlatformConfigEntity> content = new ArrayList<>(before);
        // A secret in plain text, as an export holds it.
        content.add(PlatformConfigEntity.builder().configKey("comm.backup.secret").config("hidden").secret(true).revision(3).build());
        // A worker entry whose secrets array holds a plain value. Import encrypts that value
        // inside the JSON and adds a salt beside it.
        content.add(PlatformConfigEntity.builder().configKey("workers-uploads.comm").revision(1)
                .config("{\"name\":\"w\",\"secrets\":[{\"key\":\"token\",\"value\":\"s3cret\"}]}").build());
        // An entitlement key, which import leaves out.
        content.add(PlatformConfigEntity.builder().configKey("jfconnect.entitlements.comm").config("{}").revision(1).build());
        try {
            storage.importContent(content, false);

            assertEquals("hidden", value("comm.backup.secret"));
            assertNotEquals("hidden", storage.getConfig("comm.backup.secret").orElseThrow().getConfig());
            JsonNode storedSecret = workerSecret(storage.getConfig("workers-uploads.comm"));
            assertNotEquals("s3cret", storedSecret.get("value").asText());
            assertNotNull(storedSecret.get("salt").textValue());
            assertTrue(storage.getConfig("jfconnect.entitlements.comm").isEmpty());

            // Export returns both kinds of secret in plain text again.
            List<PlatformConfigEntity> exported = storage.exportContent();
            assertEquals("hidden", find(exported, "comm.backup.secret").orElseThrow().getConfig());
            assertEquals("s3cret", workerSecret(find(exported, "workers-uploads.comm")).get("value").asText());
        } finally {
            // Importing the earlier content removes the added keys, as the check after the finally
            // block shows.
            storage.importContent(before, false);
        }
        assertTrue(storage.getConfig("comm.backup.secret").isEmpty());
    }

    private static Optional<PlatformConfigEntity> find(List<PlatformConfigEntity> entities, String key) {
        return entities.stream().filter(entity -> entity.getConfigKey().equals(key)).findFirst();
    }

    /**
     * Returns the first element of the entity's secrets array and throws if the entity is absent.
     */
    private static JsonNode workerSecret(Optional<PlatformConfigEntity> entity) throws Exception {
        return new ObjectMapper().readTree(entity.orElseThrow().getConfig()).get("secrets").get(0);
    }

    /**
     * Reads through the service, so secrets come back in plain text; a missing key gives null.
     */
    private static String value(String key) {
        return bean(JFConfigService.class).getConfigOptional(key).map(ConfigModel::getConfig).orElse(null);
    }
}
