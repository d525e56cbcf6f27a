/*
 * Makes permission display names unique within each resource type and service. Every permission is
 * read as its ID, its display name and a composite key built from resource type, service ID and
 * display name. Rows are grouped by that key. In each group with more than one entry, every row
 * except the first gets its position in the group appended to its display name. The renamed rows
 * are then updated one at a time by perm_id.
 */
package org.jalrenor.access.server.db.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.flywaydb.core.api.migration.jdbc.JdbcMigration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds a counter to permission names that are identical.
 */
public class AbstractV3_11__DedupPermissionNames implements JdbcMigration {

    private static final Logger log = LoggerFactory.getLogger(AbstractV3_11__DedupPermissionNames.class);

    @Override
    public void migrate(Connection connection) throws Exception {
        //Get all existing permissions
        List<Triple<Long, String, String>> results = DbMigrationUtils.readQuery(
                connection,
                resultSet -> Triple.of(
                        resultSet.getLong("perm_id"),
                        resultSet.getString("display_name"),
                        resultSet.getString("resource_type")
                                + ":" + resultSet.getString("service_id")
                                + ":" + resultSet.getString("display_name")
                ),
                "SELECT * FROM access_permissions");
        log.info("Found {} rows in the access permissions table.", results.size());

        //Insert results into a map containing a list of occurrences of the permission
        Map<String, List<Triple<Long, String, String>>> groupedBy = results.stream()
                .collect(Collectors.groupingBy(Triple::getRight));

        //Filter results which repeat more than once and prepare new permission values
        List<Pair<Long, String>> toUpdate = groupedBy.entrySet().stream()
                .filter(entry -> entry.getValue().size() > 1)
                .flatMap(entry -> IntStream.range(1, entry.getValue().size()).mapToObj(i -> Pair.of(entry.getValue().get(i).getLeft(), entry.getValue().get(i).getMiddle() + i)))
                .collect(Collectors.toList());
        log.info("{} results will be updated", toUpdate.size());

        //Perform updates to the DB
        toUpdate.forEach(idAndDisplayName -> doDbUpdate(connection, idAndDisplayName));
        log.info("Permission with counter migration finished successfully.");
    }

    /**
     * SQLException is wrapped in IllegalStateException because the forEach lambda cannot throw
     * checked exceptions; the first failure stops all remaining updates, while an update count
     * other than 1 only logs a warning.
     */
    private void doDbUpdate(Connection connection, Pair<Long, String> idAndDisplayName) {
        try {
            int res = DbMigrationUtils.executeUpdate(connection,
                    "UPDATE access_permissions SET display_name = ? WHERE perm_id = ?",
                    idAndDisplayName.getRight(), idAndDisplayName.getLeft());
            if (res != 1) {
                log.warn("Update permission to include counter for perm {} result was unexpected, updated {} rows instead of 1",
                        idAndDisplayName.getRight(), res);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not update permission " + idAndDisplayName.getRight() +
                    " with id " + idAndDisplayName.getLeft(), e);
        }
    }
}
