package org.jalrenor.access.server.service.jfconfig;

import java.util.List;
import java.util.Map;

import org.jalrenor.access.proto.generated.ConfigModel;
import org.junit.jupiter.api.Test;

import static org.jalrenor.access.server.testsupport.AccessTestServer.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The platform config store on the program's database (JFConfig off, as by default).
 */
class PlatformConfigStoreTest {

    @Test
    void keysAreSetReadUpdatedAtomicallyAndDeleted() {
        JFConfigService store = bean(JFConfigService.class);
        assertFalse(store.isJFConfigEnabled());

        store.setConfig(ConfigModel.newBuilder().setConfigKey("comm.test.plain").setConfig("one").build());
        store.setConfig(ConfigModel.newBuilder().setConfigKey("comm.test.secret").setConfig("hidden").setIsSecret(true).build());
        assertEquals("one", value("comm.test.plain"));
        assertEquals("hidden", value("comm.test.secret"));

        store.setConfigAtomic("comm.test.plain", old -> old + "+two");
        store.setConfigAtomicWithPredicate("comm.test.plain", old -> "not kept", old -> !old.contains("two"));
        store.setConfigsAtomic(Map.of("comm.test.counter", old -> old == null ? "1" : old + "1"));
        assertEquals("one+two", value("comm.test.plain"));
        assertEquals("1", value("comm.test.counter"));
        assertEquals(List.of("comm.test.counter", "comm.test.plain", "comm.test.secret"),
                store.getConfigByPattern("comm.test.*").stream().map(ConfigModel::getConfigKey).sorted().toList());

        store.deleteConfig("comm.test.plain");
        store.deleteConfigs(List.of("comm.test.secret", "comm.test.counter"));
        assertTrue(store.getConfigByPattern("comm.test.*").isEmpty());
    }

    private static String value(String key) {
        return bean(JFConfigService.class).getConfigOptional(key).map(ConfigModel::getConfig).orElse(null);
    }
}
