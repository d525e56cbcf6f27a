/*
 * Reads and writes the access_configs table, where each row holds a config name, a modified
 * timestamp and a data blob. Inserts, updates, existence checks and the "trusted." prefix queries
 * run as SQL strings through AccessJdbcHelper. Lookup by name and listing all rows go through a
 * SqlDaoHelper built in the constructor. That helper maps rows with getFromResultSet, so both
 * paths produce the same DbConfig shape.
 */
package org.jalrenor.access.server.db.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.jalrenor.access.server.db.entity.DbConfig;
import org.jalrenor.access.server.db.util.AccessJdbcHelper;
import org.jalrenor.storage.DbProperties;
import org.jalrenor.storage.SqlDaoHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * DAO for access_configs table. Uses SqlDaoHelper for common queries.
 */
@Repository
public class AccessConfigsDao {
    private static final String TABLE_NAME = "access_configs";
    private static final String CONFIG_NAME = "config_name";
    private static final String MODIFIED_NAME = "modified";
    private static final String DATA_NAME = "data";

    private static final String INSERT_CONFIG_SQL = "INSERT INTO " + TABLE_NAME +
            " (" + CONFIG_NAME + ", " + MODIFIED_NAME + ", " + DATA_NAME + ") " + "VALUES (?, ?, ?)";
    /**
     * The parameter order here is modified, data, then name, which differs from the insert.
     * updateConfig must pass its values in this order.
     */
    private static final String UPDATE_CONFIG_SQL = "UPDATE " +
            TABLE_NAME + " SET " + MODIFIED_NAME + " = ?,  " + DATA_NAME + " = ? " +
            " WHERE " + CONFIG_NAME + " = ?";
    private static final String ALL_COLUMNS = CONFIG_NAME + ", " + MODIFIED_NAME + ", " + DATA_NAME;
    /**
     * In SQL LIKE the '.' is literal and '%' matches any suffix, so this picks every name that
     * starts with "trusted.". Example: "trusted.a" matches and "trusted" does not.
     */
    private static final String SELECT_TRUSTED = "SELECT " + ALL_COLUMNS + " FROM " + TABLE_NAME + " WHERE " +
            CONFIG_NAME + " LIKE 'trusted.%'";
    private static final String DELETE_TRUSTED = "DELETE  FROM " + TABLE_NAME + " WHERE " + CONFIG_NAME +
            " LIKE 'trusted.%'";

    private final AccessJdbcHelper jdbcHelper;
    private final SqlDaoHelper<DbConfig> daoHelper;
    private final static int BATCH_SIZE = 100;

    @Autowired
    public AccessConfigsDao(AccessJdbcHelper accessJdbcHelper, DbProperties dbProperties) {
        this.jdbcHelper = accessJdbcHelper;
        // The helper is given the underlying JDBC helper, the database type, the table name, the
        // row mapper and BATCH_SIZE. Its generic queries then produce DbConfig objects for this
        // table.
        this.daoHelper = new SqlDaoHelper<>(jdbcHelper.getJdbcHelper(),
                dbProperties.getDbType(),
                TABLE_NAME,
                (resultSet) -> getFromResultSet(resultSet),
                BATCH_SIZE);
    }

    public int createConfig(DbConfig dbConfig) throws SQLException {
        // Returns the JDBC update count for the insert.
        return jdbcHelper.executeUpdate(INSERT_CONFIG_SQL,
                dbConfig.getConfigName(),
                dbConfig.getModified(),
                dbConfig.getData());
    }

    public int updateConfig(DbConfig dbConfig) throws SQLException {
        return jdbcHelper.executeUpdate(UPDATE_CONFIG_SQL,
                dbConfig.getModified(),
                dbConfig.getData(),
                dbConfig.getConfigName());
    }

    /**
     * The query selects a constant instead of columns. The method returns true as soon as one
     * matching row exists.
     */
    public boolean isConfigExist(String name) throws SQLException {
        String query = "SELECT 1 FROM " + TABLE_NAME + " WHERE " + CONFIG_NAME + " = ?";
        // try-with-resources closes the ResultSet on both the return path and the exception path.
        try (ResultSet resultSet = jdbcHelper.executeSelect(query, name)) {
            return resultSet.next();
        }
    }

    public Optional<DbConfig> findConfigByConfigName(@Nonnull String configName) throws SQLException {
        return this.daoHelper.findFirstByProperty(CONFIG_NAME, configName);
    }

    /**
     * Builds each DbConfig the same way as getFromResultSet. The result is an empty list when no
     * name has the "trusted." prefix.
     */
    public List<DbConfig> findTrustedConfigs() throws SQLException {
        try (ResultSet resultSet = jdbcHelper.executeSelect(SELECT_TRUSTED)) {
            List<DbConfig> dbConfigList = new ArrayList<>();
            while (resultSet.next()) {
                DbConfig dbConfig = DbConfig.builder()
                        .configName(resultSet.getString(CONFIG_NAME))
                        .modified(resultSet.getLong(MODIFIED_NAME))
                        .data(resultSet.getBytes(DATA_NAME))
                        .build();
                dbConfigList.add(dbConfig);
            }
            return dbConfigList;
        }
    }

    /**
     * Returns how many trusted rows were removed, which is 0 if there were none.
     */
    public int deleteAllTrusted() throws SQLException {
        return jdbcHelper.executeUpdate(DELETE_TRUSTED);
    }

    public List<DbConfig> findAllConfigs() throws SQLException {
        return this.daoHelper.getAll();
    }

    /**
     * Used as the SqlDaoHelper row mapper and reads all three columns by name.
     */
    private DbConfig getFromResultSet(ResultSet resultSet) throws SQLException {
        return DbConfig.builder()
                .configName(resultSet.getString(CONFIG_NAME))
                .modified(resultSet.getLong(MODIFIED_NAME))
                .data(resultSet.getBytes(DATA_NAME))
                .build();
    }


}
