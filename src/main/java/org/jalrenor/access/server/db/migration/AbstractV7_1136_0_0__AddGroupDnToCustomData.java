/*
 * Stores the LDAP group DN of each matching group as a groupDn custom-data entry. migrate loads
 * the groups whose realm_attributes text contains groupDn=, extracts the DN with LdapUtils,
 * lowercases it and collects one entry per group. createEntries then inserts all entries in a
 * single batch. The insert adds nothing for a group that already has a groupDn entry, so running
 * it again creates no second entries.
 */
package org.jalrenor.access.server.db.migration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.db.entity.DbCustomDataEntry;
import org.jalrenor.access.server.db.entity.DbGroup;
import org.jalrenor.access.server.security.authentication.ldap.LdapUtils;

public class AbstractV7_1136_0_0__AddGroupDnToCustomData extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection connection = context.getConnection();
        // The LIKE pattern is only a coarse text filter. The DN itself comes from LdapUtils, and a
        // matched group for which it yields a blank value is skipped below.
        List<DbGroup> groups = getDbGroups(connection, "%groupDn=%");

        List<DbCustomDataEntry> entries = new ArrayList<>();
        for (DbGroup group : groups) {

            String groupDn = LdapUtils.extractGroupDnFromRealmAttributes(group.getRealmAttributes());

            if (StringUtils.isBlank(groupDn)) {
                // skip groups without groupDn
                continue;
            }

            entries.add(DbCustomDataEntry.builder()
                    .ownerId(group.getId())
                    .propKey("groupDn")
                    .propValue(groupDn.toLowerCase(Locale.ROOT))  // ensure lowercase
                    .build());
        }

        // An empty list still reaches createEntries, where executeBatch runs with no queued
        // statements.
        createEntries(connection, entries);
    }

    /**
     * Add CustomDataEntry groupDn to access_groups_custom_data table
     *
     * @param connection database connection
     * @param entries    group DnEntry to create
     * @throws SQLException In case of an SQL error
     */
    void createEntries(Connection connection, List<DbCustomDataEntry> entries) throws SQLException {
        // The INSERT ... SELECT produces a row for each access_groups row with this group_id, and
        // only when no entry with this group and prop key exists yet. Parameters 1, 4 and 5 carry
        // the group id, 2 and 6 the prop key, and 3 the value.
        String sql = """
                INSERT INTO access_groups_custom_data (group_id, prop_key, prop_value)
                SELECT ?, ?, ?
                FROM access_groups
                WHERE group_id = ?
                AND NOT EXISTS (
                    SELECT 1 FROM access_groups_custom_data
                    WHERE group_id = ? AND prop_key = ?
                )""";

        try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {

            for (DbCustomDataEntry entry : entries) {
                preparedStatement.setLong(1, entry.getOwnerId());
                preparedStatement.setString(2, entry.getPropKey());
                preparedStatement.setString(3, entry.getPropValue());
                preparedStatement.setLong(4, entry.getOwnerId());
                preparedStatement.setLong(5, entry.getOwnerId());
                preparedStatement.setString(6, entry.getPropKey());

                // Add to batch
                preparedStatement.addBatch();
            }

            // Execute batch update
            preparedStatement.executeBatch();
        }
    }

    /**
     * Columns are read by name from SELECT *, and created and modified are read as long values.
     */
    private List<DbGroup> getDbGroups(Connection connection, String attributes) throws SQLException {
        String sql = "SELECT * FROM access_groups WHERE realm_attributes LIKE ?";
        try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setString(1, attributes);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                List<DbGroup> groups = new ArrayList<>();
                while (resultSet.next()) {
                    DbGroup group = DbGroup.builder()
                            .id(resultSet.getLong("group_id"))
                            .name(resultSet.getString("group_name"))
                            .description(resultSet.getString("description"))
                            .autoJoin(resultSet.getBoolean("auto_join"))
                            .realm(resultSet.getString("realm"))
                            .realmAttributes(resultSet.getString("realm_attributes"))
                            .created(resultSet.getLong("created"))
                            .modified(resultSet.getLong("modified"))
                            .externalId(resultSet.getString("external_id"))
                            .build();
                    groups.add(group);
                }
                return groups;
            }
        }
    }
}
