package org.jalrenor.access.migration;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Arrays;
import java.util.List;

import jakarta.annotation.Nonnull;

import org.jalrenor.access.migration.api.MigratableConfigConverter;
import org.jalrenor.access.migration.api.MigratableConfigVersion;
import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.migration.api.json.RemoveJsonFieldConverter;
import org.jalrenor.access.util.EnumUtils;
import org.junit.jupiter.api.Test;

class ConfigMigrationRunnerTest {

    enum TestVersion implements MigratableConfigVersion {
        v1("1"),
        v2("2", new RemoveJsonFieldConverter(List.of("config", "http.tls_port"))),
        v3("3", config -> config.set("users", List.of()));

        private final String version;
        private final List<JsonConfigConverter> converters;

        TestVersion(String version, JsonConfigConverter... converters) {
            this.version = version;
            this.converters = Arrays.asList(converters);
        }

        @Override
        public String getVersionString() {
            return version;
        }

        @Override
        public List<MigratableConfigVersion> allVersions() {
            return Arrays.asList(values());
        }

        @Override
        public List<? extends MigratableConfigConverter> getConverters() {
            return converters;
        }
    }

    static class TestConfig extends JsonConfig {
        TestConfig(String json) {
            super(json);
        }

        @Nonnull
        @Override
        public String getConfigName() {
            return "test";
        }

        @Nonnull
        @Override
        public MigratableConfigVersion getConfigVersion() {
            Object version = get("version");
            return version == null ? TestVersion.v1 : EnumUtils.fromValue(TestVersion.values(), String.valueOf(version), TestVersion::getVersionString);
        }

        @Nonnull
        @Override
        protected String getVersionFieldName() {
            return "version";
        }
    }

    @Test
    void runsLaterVersionsConvertersAndUpdatesVersion() {
        TestConfig config = new TestConfig("{\"version\":\"2\",\"config\":{\"http.tls_port\":8443},\"users\":[{\"name\":\"a\"}]}");

        assertThat(new ConfigMigrationRunner().migrateIfNeeded(config)).isTrue();

        // v2's removal does not run again for a config already at v2
        assertThat(config.toJsonString()).isEqualTo("{\"version\":\"3\",\"config\":{\"http.tls_port\":8443},\"users\":[]}");
        assertThat(config.migrateIfNeeded()).isFalse();
    }

    @Test
    void migratesFromTheFirstVersion() {
        TestConfig config = new TestConfig("{\"config\":{\"http.tls_port\":8443,\"other\":1}}");

        assertThat(config.migrateIfNeeded()).isTrue();

        assertThat(config.<Object>get("config")).isEqualTo(java.util.Map.of("other", 1));
        assertThat(config.<Object>get("version")).isEqualTo("3");
    }
}
