/*
 * Prepares an access home for startup in two steps: it runs configuration migration first and then
 * writes any missing default files. Each step builds its own helper from the given home, and the
 * application context parameter is not used here.
 */
package org.jalrenor.access.server.startup;

import org.jalrenor.access.migration.ConfigMigrationRunner;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.home.migration.EnvironmentConfig;
import org.jalrenor.access.server.home.migration.EnvironmentVersion;
import org.springframework.context.ConfigurableApplicationContext;

class AccessServerStartupFacadeImpl extends AccessServerStartupFacade {
    @Override
    public void prepareEnvironment(AccessHome accessHome, ConfigurableApplicationContext applicationContext) {
        migrateEnvironment(accessHome);
        createMissingDefaultFiles(accessHome);
    }

    private void migrateEnvironment(AccessHome accessHome) {
        EnvironmentConfig environmentConfig = new EnvironmentConfig(accessHome);
        ConfigMigrationRunner migrationRunner = new ConfigMigrationRunner();

        // The environment config's version is rewritten to the current version only when
        // migrateIfNeeded returns false; when it returns true, the version file is left as the
        // runner handled it.
        if (!migrationRunner.migrateIfNeeded(environmentConfig)) {
            // Update version in environment config file
            environmentConfig.updateVersion(EnvironmentVersion.current());
        }
    }

    private void createMissingDefaultFiles(AccessHome accessHome) {
        DefaultFilesCreator filesCreator = new DefaultFilesCreator(accessHome);
        filesCreator.createMissingFiles();
    }
}
