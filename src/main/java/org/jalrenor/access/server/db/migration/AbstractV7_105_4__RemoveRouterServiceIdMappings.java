/*
 * Rewrites the stored access configuration to drop inbound federation service id mappings whose
 * target service type is "jfrou". migrate loads the "access" row, parses its bytes as YAML into
 * the configuration model, filters the mapping list, and writes the re-serialized YAML back with a
 * fresh modified time. Nothing is written when the row is missing or holds no mappings. The
 * filtered list has to be set on the inbound section before serialization, because the whole
 * configuration object is what gets stored.
 */
package org.jalrenor.access.server.db.migration;

import com.google.common.collect.ImmutableList;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.Optional;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.server.config.mapping.AccessConfigurationImpl;
import org.jalrenor.access.server.config.mutable.MutableAccessConfiguration;
import org.jalrenor.access.server.config.mutable.federation.MutableConfigFederation;
import org.jalrenor.access.server.config.mutable.federation.MutableConfigFederationInbound;
import org.jalrenor.access.server.config.mutable.federation.MutableConfigFederationServiceIdMapping;
import org.jalrenor.access.server.db.entity.DbConfig;
import org.jalrenor.access.server.model.mapping.jackson.ModelMappingHelper;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.YamlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractV7_105_4__RemoveRouterServiceIdMappings extends BaseJavaMigration {
    private static final Logger log = LoggerFactory.getLogger(AbstractV7_105_4__RemoveRouterServiceIdMappings.class);
    /**
     * The same mapper parses the stored YAML and serializes the updated configuration, so the
     * round trip uses one set of mapping rules.
     */
    private static final YamlUtils yamlUtils = new ModelMappingHelper().createYamlMapper();

    public static final String ACCESS_CONFIG_KEY_NAME = "access";
    /**
     * The leading spaces let the pieces join into "SELECT data, modified FROM access_configs WHERE
     * config_name = 'access'".
     */
    private static final String CONFIGS_TABLE = " access_configs";
    private static final String WHERE_CLAUSE = " WHERE config_name = '" + ACCESS_CONFIG_KEY_NAME + "'";
    private static final String ACCESS_CONFIG_SELECT = "SELECT data, modified FROM" + CONFIGS_TABLE + WHERE_CLAUSE;

    public static final String DELIMITER = "@";

    @Override
    public void migrate(Context context) throws Exception {
        log.info("Migrating router service id mapping from federation");
        Connection connection = context.getConnection();
        Optional<DbConfig> accessConfig = DbMigrationUtils.getConfigFromDB(connection, ACCESS_CONFIG_SELECT, ACCESS_CONFIG_KEY_NAME);
        if (accessConfig.isEmpty()) {
            log.info("Access configuration not persisted in db, nothing to migrate.");
            return;
        }
        MutableAccessConfiguration accessConfigurationMap = accessConfig
                .map(this::dbConfigToMap)
                .orElse(new AccessConfigurationImpl());

        MutableConfigFederation federation = accessConfigurationMap.getFederation();
        MutableConfigFederationInbound inbound = federation.getInbound();
        ImmutableList<? extends MutableConfigFederationServiceIdMapping> servIdMap = inbound.getServiceIdMapping();
        if (servIdMap.isEmpty()) {
            log.info("No service id mappings found in federation, nothing to migrate.");
            return;
        } else {
            LinkedList<MutableConfigFederationServiceIdMapping> mappings = new LinkedList<>();

            // Keep every mapping except those pointing to a router service
            for (MutableConfigFederationServiceIdMapping inboundMapping : servIdMap) {
                log.info("Checking service id mapping {}", inboundMapping);
                // The "to" side of each mapping is what decides whether the mapping is dropped.
                String from = inboundMapping.getTo();
                ServiceId serviceId;
                try {
                    serviceId = ServiceId.fromFormattedName(from);
                } catch (IllegalArgumentException e) {
                    // A mapping whose target cannot be parsed is kept rather than dropped, so only
                    // recognised router targets are removed.
                    log.warn("Service id was not correctly formatted, keeping {}", from);
                    mappings.add(inboundMapping);
                    continue;
                }

                // The comparison ignores case, so a type such as "JFROU" is removed too; every
                // other type is kept.
                if (!"jfrou".equalsIgnoreCase(serviceId.getServiceType())) {
                    log.debug("Service id {} is not a router, adding to federation mappings", from);
                    mappings.add(inboundMapping);
                }
            }
            // The filtered list replaces the original on the inbound section, which is what the
            // following write serializes.
            inbound.setServiceIdMapping(mappings);
            // This runs whenever at least one mapping existed, even if none was dropped, so data
            // and modified are rewritten in that case as well.
            upsertAccessConfigInDb(connection, accessConfigurationMap);
            // Counts dropped mappings: for example, 5 mappings with 3 kept logs 2; unparsable
            // ones are kept and not counted.
            log.info("Successfully migrated {} router service id mappings from federation", servIdMap.size() - mappings.size());
        }
    }

    /**
     * Decodes the stored bytes as UTF-8 and reads them as YAML into the configuration model.
     */
    private MutableAccessConfiguration dbConfigToMap(DbConfig dbConfig) {
        return yamlUtils.readValue(new String(dbConfig.getData(), StandardCharsets.UTF_8), AccessConfigurationImpl.class);
    }

    /**
     * Serializes the whole configuration back to YAML bytes and stamps it with the current epoch
     * millis.
     */
    private DbConfig accessConfigMapToDbConfig(MutableAccessConfiguration accessConfigurationMap) {
        return DbConfig.builder()
                .configName(ACCESS_CONFIG_KEY_NAME)
                .data(yamlUtils.valueToByteArray(accessConfigurationMap))
                .modified(ClockUtils.epochMillis())
                .build();

    }

    private void upsertAccessConfigInDb(Connection connection, MutableAccessConfiguration accessConfigurationMap) throws SQLException {
        DbConfig newAccessDbConfig = accessConfigMapToDbConfig(accessConfigurationMap);
        // Only an UPDATE is issued, so a missing row is never inserted; the parameters bind
        // modified and then data, matching the placeholder order.
        int res = DbMigrationUtils.executeUpdate(connection,
                "UPDATE access_configs SET modified = ?, data = ?  WHERE config_name = 'access'",
                newAccessDbConfig.getModified(), newAccessDbConfig.getData());

        // A row count other than one is only logged and not thrown, so migrate still completes
        // normally.
        if (res != 1) {
            log.error("DB migrating of Access configuration failed, err: Failed to update Access config in db");
        }
    }
}
