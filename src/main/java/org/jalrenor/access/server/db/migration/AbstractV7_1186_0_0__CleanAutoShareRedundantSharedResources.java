/*
 * Flyway migration that deletes explicit rows from access_project_shared_resources whose resource
 * in access_project_resources has auto_share equal to the true literal. It then logs either that
 * nothing matched or how many rows were removed. The DELETE runs once and takes no bound
 * parameters.
 */
package org.jalrenor.access.server.db.migration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

@Slf4j
public abstract class AbstractV7_1186_0_0__CleanAutoShareRedundantSharedResources extends BaseJavaMigration {

    private static final String AUTO_SHARE_TRUE = "1";

    @Override
    public void migrate(Context context) throws Exception {
        int deleted = deleteRedundantRows(context.getConnection());
        if (deleted == 0) {
            log.info("[MIGRATION] CleanAutoShareRedundantSharedResources: no redundant rows found, nothing to do.");
        } else {
            log.info("[MIGRATION] CleanAutoShareRedundantSharedResources: deleted {} redundant explicit shared-resource " +
                    "rows for auto_share=1 resources.", deleted);
        }
    }

    /**
     * Protected so subclasses can supply a different literal. The value is concatenated straight
     * into the SQL text rather than bound as a parameter.
     */
    protected String autoShareTrueLiteral() {
        return AUTO_SHARE_TRUE;
    }

    private int deleteRedundantRows(Connection connection) throws SQLException {
        String sql = "DELETE FROM access_project_shared_resources " +
                "WHERE resource_id IN (" +
                "  SELECT id FROM access_project_resources WHERE auto_share = " + autoShareTrueLiteral() +
                ")";

        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            return ps.executeUpdate();
        }
    }
}
