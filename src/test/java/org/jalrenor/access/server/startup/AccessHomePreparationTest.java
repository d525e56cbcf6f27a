/*
 * Runs the startup facade's home finder and environment preparation against a temporary folder,
 * without starting a server. A GenericApplicationContext holding only a map of properties feeds
 * the finder. The tests can therefore pick the home through "jfrog.access.home", or through the
 * bundled flag and "artifactory.home". Preparation runs twice in one test, showing that a logger
 * config already present is kept.
 */
package org.jalrenor.access.server.startup;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.home.migration.EnvironmentVersion;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * What the start does before the context refresh: the home is found from the context's properties, its folders
 * created, its environment version written, and the default files it lacks written.
 */
class AccessHomePreparationTest {

    @TempDir
    Path dir;

    @Test
    void homeIsFoundAndPrepared() throws Exception {
        AccessServerStartupFacade facade = AccessServerStartupFacade.get();
        AccessHome home = facade.getAccessHomeFinder().find(context(Map.of("jfrog.access.home", dir.resolve("home").toString())));
        Files.writeString(home.getConfigTemplateFile().toPath(), "stale");

        facade.prepareEnvironment(home, null);

        assertThat(home.getHomeDir().toPath()).isEqualTo(dir.resolve("home"));
        assertThat(dir.resolve("home")).isDirectoryContaining("glob:**/etc").isDirectoryContaining("glob:**/logs");
        assertThat(dir.resolve("home/data/access.env.version")).hasContent(EnvironmentVersion.current().getVersionString());
        assertThat(dir.resolve("home/etc/logback.xml")).content().contains("access-service.log");
        assertThat(dir.resolve("home/etc/example.config.yml")).content().contains("token:");

        // A hand-written logger config survives the second preparation unchanged.
        Files.writeString(home.getLoggerConfigFile().toPath(), "<configuration/>");
        facade.prepareEnvironment(home, null);
        assertThat(dir.resolve("home/etc/logback.xml")).hasContent("<configuration/>");
    }

    @Test
    void bundledHomeIsTheAccessFolderOfTheRepositoryServerHome() {
        AccessHome home = AccessServerStartupFacade.get().getAccessHomeFinder().find(context(
                Map.of("jfrog.access.bundled", "true", "artifactory.home", dir.toString())));

        // With the bundled flag set, the home is the "access" folder under artifactory.home.
        assertThat(home.getHomeDir().toPath()).isEqualTo(dir.resolve("access"));
    }

    private static GenericApplicationContext context(Map<String, Object> properties) {
        GenericApplicationContext context = new GenericApplicationContext();
        // addFirst gives these properties precedence over the environment's other sources.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", properties));
        return context;
    }
}
