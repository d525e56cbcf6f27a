/*
 * Stores and reads platform configuration entries in the access_platform_config table, one row per
 * key, each holding a revision, created and modified times, a byte-array configuration and a
 * secret flag. The constructor registers getConfigFromResultSet as the helper's row mapper, and
 * full-row reads use it. The key list and the revision lookup read single columns through their
 * own lambdas. A caller writes a new entry with insert and later versions with update, and update
 * applies only when the stored revision is lower than the new one.
 */
package org.jalrenor.access.server.db.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import org.jalrenor.access.server.service.platformconfig.DbPlatformConfig;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.storage.SqlDaoHelper;
import org.jalrenor.storage.util.DaoUtils;
import org.springframework.stereotype.Repository;

@Repository
public class PlatformConfigDao {

    private static final String ACCESS_PLATFORM_CONFIG = "access_platform_config";
    private static final String KEY_COLUMN = "config_key";
    private static final String GET_ALL_KEYS = "SELECT config_key FROM access_platform_config";
    private static final String REVISION_COLUMN = "revision";
    private static final String CREATED_COLUMN = "created";
    private static final String MODIFIED_COLUMN = "modified";
    private static final String IS_SECRET_COLUMN = "is_secret";
    private static final String CONFIGURATION_COLUMN = "configuration";
    /**
     * The revision is bound twice, once as the new value and once in the WHERE guard, so the row
     * changes only when the stored revision is lower. With 4 stored, an update carrying 5 applies,
     * while one carrying 4 or 3 matches no row and leaves the entry untouched.
     */
    private static final String UPDATE_QUERY =
            "UPDATE " + ACCESS_PLATFORM_CONFIG + " SET " + CONFIGURATION_COLUMN + " = ?," + REVISION_COLUMN + " = ?," + MODIFIED_COLUMN + " = ?," + IS_SECRET_COLUMN + " = ? WHERE " + KEY_COLUMN + " = ? AND " + REVISION_COLUMN + " < ?";
    private static final String CURRENT_REVISION_QUERY = "SELECT " + REVISION_COLUMN + " FROM " + ACCESS_PLATFORM_CONFIG + " WHERE " + KEY_COLUMN + "=?";
    private static final String GET_ALL_BY_PATTERN = "SELECT * FROM " + ACCESS_PLATFORM_CONFIG + " WHERE " + KEY_COLUMN + " LIKE ?";

    private final SqlDaoHelper<DbPlatformConfig> platformConfigDaoHelper;

    public PlatformConfigDao(SqlDaoHelperFactory sqlDaoHelperFactory) {
        // Rows returned by getConfig, getAll and getConfigurationByKeysMatching are built by
        // getConfigFromResultSet, so the queries behind them must return all six columns it reads.
        platformConfigDaoHelper = sqlDaoHelperFactory.createSqlDaoHelper(ACCESS_PLATFORM_CONFIG, this::getConfigFromResultSet);
    }

    /**
     * Reads only the revision column for the key, so a caller can compare revisions without
     * loading the configuration bytes.
     */
    public Optional<Long> getCurrentRevisionByKey(String key) throws SQLException {
        return platformConfigDaoHelper.findFirstValueByQuery(
                (resultSet) -> resultSet.getLong(REVISION_COLUMN),
                CURRENT_REVISION_QUERY,
                key
        );
    }

    public int insert(DbPlatformConfig config) throws SQLException {
        // One timestamp is taken so created and modified start out equal. The values follow the
        // order of the column list, and the secret flag is written as a byte through DaoUtils.
        long now = ClockUtils.epochMillis();
        return platformConfigDaoHelper.create(
                List.of(KEY_COLUMN, REVISION_COLUMN, CREATED_COLUMN, MODIFIED_COLUMN, CONFIGURATION_COLUMN, IS_SECRET_COLUMN),
                config.getKey(),
                config.getRevision(),
                now,
                now,
                config.getConfiguration(),
                DaoUtils.booleanAsByte(config.isSecret())
        );
    }

    /**
     * Returns the count from executeUpdate. Zero means the key is missing or its stored revision
     * is not lower than config's revision, and modified is refreshed only when a row actually
     * changes.
     */
    public int update(DbPlatformConfig config) throws SQLException {
        return platformConfigDaoHelper.executeUpdate(
                UPDATE_QUERY,
                config.getConfiguration(),
                config.getRevision(),
                ClockUtils.epochMillis(),
                DaoUtils.booleanAsByte(config.isSecret()),
                config.getKey(),
                config.getRevision()
        );
    }

    public Optional<DbPlatformConfig> getConfig(String key) throws SQLException {
        return platformConfigDaoHelper.findFirstByProperty(KEY_COLUMN, key);
    }

    public List<DbPlatformConfig> getAll() throws SQLException {
        return platformConfigDaoHelper.getAll();
    }

    /**
     * The secret flag is read with getBoolean, although insert and update write it as a byte.
     */
    private DbPlatformConfig getConfigFromResultSet(ResultSet resultSet) throws SQLException {
        return DbPlatformConfig
                .builder()
                .key(resultSet.getString(KEY_COLUMN))
                .configuration(resultSet.getBytes(CONFIGURATION_COLUMN))
                .revision(resultSet.getLong(REVISION_COLUMN))
                .isSecret(resultSet.getBoolean(IS_SECRET_COLUMN))
                .created(resultSet.getLong(CREATED_COLUMN))
                .modified(resultSet.getLong(MODIFIED_COLUMN))
                .build();
    }

    public int deleteConfig(String key) throws SQLException {
        return platformConfigDaoHelper.deleteByProperty(KEY_COLUMN, key);
    }

    public int deleteAll() throws SQLException {
        return platformConfigDaoHelper.deleteAll();
    }

    public List<String> getConfigKeys() throws SQLException {
        // GET_ALL_KEYS returns only config_key, so a lambda that reads just that column replaces
        // the full row mapper, which also reads the other columns.
        return platformConfigDaoHelper.findAllByQuery(GET_ALL_KEYS, res -> res.getString(KEY_COLUMN));
    }

    public List<DbPlatformConfig> getConfigurationByKeysMatching(String keyPattern) throws SQLException {
        // keyPattern is bound to a LIKE parameter, so % matches any run of characters and _
        // matches one character. For example, "db.%" returns each entry whose key begins with
        // "db.".
        return platformConfigDaoHelper.findAllByQuery(GET_ALL_BY_PATTERN, keyPattern);
    }
}
