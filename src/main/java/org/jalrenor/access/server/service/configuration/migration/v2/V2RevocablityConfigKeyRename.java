/*
 * Moves the value stored under the old revocable-expiry key to the new threshold key, removing the
 * old key, as one upgrade step applied to the migration config.
 */
package org.jalrenor.access.server.service.configuration.migration.v2;

import org.jalrenor.access.server.service.configuration.migration.AccessConfigMigration;
import org.jalrenor.access.server.service.configuration.migration.AccessConfigMigrationConverter;

/**
 * Renames a configuration key during upgrade:
 * - replace  "token.revocation.minimum-revocable-expiry" on "token.revocation.revocable-expiry-threshold"
 */
public class V2RevocablityConfigKeyRename implements AccessConfigMigrationConverter {

    private static final String MINIMUM_REVOCABLE_EXPIRY_PATH = "token.revocation.minimum-revocable-expiry";
    private static final String REVOCABLE_EXPIRY_THRESHOLD_PATH = "token.revocation.revocable-expiry-threshold";

    @Override
    public void convert(AccessConfigMigration config) {
        Object minRevocableExpiry = config.get(MINIMUM_REVOCABLE_EXPIRY_PATH);
        // A missing or null old value leaves the config untouched, so running the step on an
        // already migrated config does nothing.
        if (minRevocableExpiry != null) {
            config.remove(MINIMUM_REVOCABLE_EXPIRY_PATH);
            config.set(REVOCABLE_EXPIRY_THRESHOLD_PATH, minRevocableExpiry);
        }
    }
}
