/*
 * Makes project names unique, then enforces that with a unique index. Every name shared by more
 * than one access_projects row is found first, and each row carrying it is renamed to its project
 * key, an underscore and the old name. Example: two rows named web with keys a and b become a_web
 * and b_web. The renaming has to run before the index is created, because creating a unique index
 * fails while duplicate values remain.
 */
package org.jalrenor.access.server.db.migration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

public class AbstractV7_1134_0_0__AddProjectNameConstraint extends BaseJavaMigration {

    /**
     * Only the first column, the duplicated name, is read; the count only drives the HAVING
     * filter.
     */
    private static final String CHECK_DUPLICATE_NAMES_SQL = 
            "SELECT name, COUNT(*) FROM access_projects GROUP BY name HAVING COUNT(*) > 1";
    
    private static final String UPDATE_DUPLICATE_NAME_SQL = 
            "UPDATE access_projects SET name = ? WHERE id = ?";
    
    private static final String CREATE_UNIQUE_INDEX_SQL = 
            "CREATE UNIQUE INDEX access_projects_name_idx ON access_projects (name)";
    
    @Override
    public void migrate(Context context) throws Exception {
        Connection connection = context.getConnection();
        
        // Check for and resolve duplicate project names
        resolveDuplicateProjectNames(connection);
        
        // Add unique constraint
        addUniqueConstraint(connection);
    }
    
    private void resolveDuplicateProjectNames(Connection connection) throws SQLException {
        try (PreparedStatement checkStatement = connection.prepareStatement(CHECK_DUPLICATE_NAMES_SQL);
             ResultSet resultSet = checkStatement.executeQuery()) {
            while (resultSet.next()) {
                // The outer result set stays open while the renames run on the same connection.
                String duplicateName = resultSet.getString(1);
                
                // Rename all projects with this name
                updateDuplicateNames(connection, duplicateName);
            }
        }
    }
    
    private void updateDuplicateNames(Connection connection, String duplicateName) throws SQLException {
        // Get all projects with this name
        String selectDuplicatesSQL = "SELECT id, project_key FROM access_projects WHERE name = ?";
        
        try (PreparedStatement selectStatement = connection.prepareStatement(selectDuplicatesSQL)) {

            selectStatement.setString(1, duplicateName);
            
            try (ResultSet resultSet = selectStatement.executeQuery()) {
                // Rename each of them, adding the project key as prefix.
                while (resultSet.next()) {
                    long projectId = resultSet.getLong(1);
                    String projectKey = resultSet.getString(2);
                    
                    // Every row with the name is renamed, the first one included, so no row keeps
                    // the original name.
                    String newName = projectKey + "_" + duplicateName;
                    
                    try (PreparedStatement updateStatement = connection.prepareStatement(UPDATE_DUPLICATE_NAME_SQL)) {

                        updateStatement.setString(1, newName);
                        updateStatement.setLong(2, projectId);
                        updateStatement.executeUpdate();
                    }
                }
            }
        }
    }
    
    /**
     * Any SQLException, such as one caused by duplicates that remain, propagates out of migrate.
     */
    private void addUniqueConstraint(Connection connection) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(CREATE_UNIQUE_INDEX_SQL)) {
            statement.executeUpdate();
        }
    }
}
