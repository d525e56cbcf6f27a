/*
 * Gives environments their custom key/value entries by delegating every call to a
 * CustomDataDaoHelper bound to access_environments_custom_data. No SQL lives here, so each
 * method's behaviour, including what getEntries returns for ids that have no entries, is that of
 * the helper.
 */
package org.jalrenor.access.server.db.dao;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jalrenor.access.server.db.entity.DbCustomDataEntry;
import org.springframework.stereotype.Repository;

/**
 * Data access for access_environments_custom_data, the custom properties of environments.
 */
@Repository
public class EnvironmentCustomDataDao {
    private static final String TABLE_NAME = "access_environments_custom_data";

    private final CustomDataDaoHelper customDataDaoHelper;

    public EnvironmentCustomDataDao(SqlDaoHelperFactory sqlDaoHelperFactory) {
        // environment_id is the column that ties each entry to its environment; the helper uses it
        // for both lookups and inserts.
        this.customDataDaoHelper = new CustomDataDaoHelper(sqlDaoHelperFactory, TABLE_NAME, "environment_id");
    }

    public Optional<DbCustomDataEntry> getEntry(Long environmentId, String propKey) throws SQLException {
        return customDataDaoHelper.getEntry(environmentId, propKey);
    }

    public Map<Long, List<DbCustomDataEntry>> getEntries(List<Long> environmentIds) throws SQLException {
        return customDataDaoHelper.getEntries(environmentIds);
    }

    public int createEntries(DbCustomDataEntry... entries) throws SQLException {
        return customDataDaoHelper.createEntries(entries);
    }

    public int createEntries(Collection<DbCustomDataEntry> entries) throws SQLException {
        return customDataDaoHelper.createEntries(entries);
    }

    public int updateEntries(Collection<DbCustomDataEntry> entries) throws SQLException {
        return customDataDaoHelper.updateEntries(entries);
    }
}
