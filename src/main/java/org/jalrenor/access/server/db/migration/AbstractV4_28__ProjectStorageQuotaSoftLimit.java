/*
 * Reads every project configuration row. For each project that has no storage quota entity yet, it
 * builds one from the project's flat storageQuotaBytes value with softLimit false. It then writes
 * the JSON back through ProjectsMigrator, with the revision raised by one and modified set to now.
 * Projects that already carry the entity are skipped before any write, so a second run changes
 * nothing.
 */
package org.jalrenor.access.server.db.migration;

import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.JsonUtils;

/**
 * Moves each project's storage quota into a storage quota entity that also carries the soft limit
 * flag, off by default, so that a quota stays a hard limit until it is changed.
 */
@Slf4j
public abstract class AbstractV4_28__ProjectStorageQuotaSoftLimit extends BaseJavaMigration {
    private static final JsonUtils jsonUtils = JsonUtils.getInstance();
    private static final String CONFIG_SELECT =
            "SELECT * FROM access_platform_config WHERE config_key LIKE 'projects.%.configuration'";

    @Override
    public void migrate(Context context) throws Exception {
        log.info("Adding storage quota soft limit to projects");
        ProjectsMigrator.getDbConfiguration(context.getConnection(), CONFIG_SELECT).forEach(dbConfig -> {
            ProjectsMigrator.ProjectEntity project = jsonUtils.readValue(
                    ProjectsMigrator.getConfigurationAsString(dbConfig), ProjectsMigrator.ProjectEntity.class);
            // A present entity means this project was already converted; returning here leaves its
            // bytes, revision and modified time untouched.
            if (project.getStorageQuota() != null) {
                return;
            }
            project.setStorageQuota(ProjectsMigrator.StorageQuotaEntity.builder()
                    .storageQuotaBytes(project.getStorageQuotaBytes())
                    .softLimit(false)
                    .build());
            dbConfig.setConfiguration(jsonUtils.writeValueAsString(project).getBytes(StandardCharsets.UTF_8));
            // Example: a row read at revision 3 is written back at revision 4.
            dbConfig.setRevision(dbConfig.getRevision() + 1);
            dbConfig.setModified(ClockUtils.epochMillis());
            ProjectsMigrator.updateConfig(context.getConnection(), dbConfig, dbConfig.getKey());
        });
    }
}
