package org.jalrenor.access.server.db.migration;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.Action;

/**
 * The 7.82.0.1 conversion turned every legacy trigger or distribute action into execute, whatever
 * the resource. Execute means something only for release bundles, destinations and pipeline
 * sources, so it is removed from the actions of the other resource types.
 */
@Slf4j
public abstract class AbstractV7_99_0_0__RemoveExecuteActionFromIrrelevantPermissionResources extends BaseJavaMigration {
    private static final List<String> RESOURCE_TYPES =
            List.of("artifact", "build", "pipeline_integration", "pipeline_node_pool");

    @Override
    public void migrate(Context context) throws Exception {
        Connection connection = context.getConnection();
        long execute = Action.EXECUTE.getActionValue();
        List<Map<String, Object>> rows = DbMigrationUtils.readQuery(connection,
                "SELECT action_id, actions FROM access_permissions_actions_v2 WHERE resource_type IN ("
                        + DbMigrationUtils.getParamsPlaceholders(RESOURCE_TYPES.toArray()) + ")",
                RESOURCE_TYPES.toArray());
        int updated = 0;
        for (Map<String, Object> row : rows) {
            long actions = (Long) row.get("actions");
            if ((actions & execute) != 0) {
                updated += DbMigrationUtils.executeUpdate(connection,
                        "UPDATE access_permissions_actions_v2 SET actions = ? WHERE action_id = ?",
                        actions & ~execute, row.get("action_id"));
            }
        }
        log.info("Removed the execute action from {} permission actions", updated);
    }
}
