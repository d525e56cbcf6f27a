/*
 * Repository for user custom data entries. Each method forwards to one CustomDataDaoHelper, bound
 * to the access_users_custom_data table and the column name user_id, and returns its result
 * unchanged. The constructor builds that helper from SqlDaoHelperFactory, so every call shares the
 * same table and column settings.
 */
package org.jalrenor.access.server.db.dao;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jalrenor.access.server.db.entity.DbCustomDataEntry;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class UserCustomDataDao {

    private static final String USERS_CUSTOM_DATA_TABLE = "access_users_custom_data";

    private final CustomDataDaoHelper usersCustomDaoHelper;

    @Autowired
    public UserCustomDataDao(SqlDaoHelperFactory sqlDaoHelperFactory) {
        // The table and column name fixed here apply to every query this class issues through the
        // helper.
        this.usersCustomDaoHelper = new CustomDataDaoHelper(sqlDaoHelperFactory, USERS_CUSTOM_DATA_TABLE, "user_id");
    }

    public Optional<DbCustomDataEntry> getEntry(Long userId, String propKey) throws SQLException {
        return usersCustomDaoHelper.getEntry(userId, propKey);
    }

    /**
     * Takes several user ids at once; the result is keyed by Long id, with each id's entries held
     * in a list.
     */
    public Map<Long, List<DbCustomDataEntry>> getEntries(List<Long> userId) throws SQLException {
        return usersCustomDaoHelper.getEntries(userId);
    }

    public int createEntries(Collection<DbCustomDataEntry> entries) throws SQLException {
        return usersCustomDaoHelper.createEntries(entries);
    }

    public int createEntries(DbCustomDataEntry... entries) throws SQLException {
        return usersCustomDaoHelper.createEntries(entries);
    }

    public int updateEntries(Collection<DbCustomDataEntry> entries) throws SQLException {
        return usersCustomDaoHelper.updateEntries(entries);
    }

    /**
     * exactKeyMatch and shouldMatchAll pass unchanged to the helper's findEntityIdsByCustomData.
     */
    public List<Long> findUserIdsByCustomData(Map<String, String> customData, boolean exactKeyMatch, boolean shouldMatchAll) throws SQLException {
        return usersCustomDaoHelper.findEntityIdsByCustomData(customData, exactKeyMatch, shouldMatchAll);
    }

    /**
     * Makes the same helper call as deleteEntries(long) below.
     */
    public int deleteAssociationsByUserId(long ownerId) throws SQLException {
        return usersCustomDaoHelper.deleteEntries(ownerId);
    }

    public long deleteAllEntries() throws SQLException {
        return usersCustomDaoHelper.deleteAllEntries();
    }

    public int deleteEntries(long userId) throws SQLException {
        return usersCustomDaoHelper.deleteEntries(userId);
    }

    /**
     * Deletes through the helper's paginationDelete, given this user id and the listed property
     * keys.
     */
    public int deleteAssociationsForPropKeys(long userId, List<String> propKeysToDelete) throws SQLException {
        return usersCustomDaoHelper.paginationDelete(userId, propKeysToDelete);
    }

    /**
     * Passes only the property key to the helper, with no user id.
     */
    public int deleteEntryForAll(String propKey) throws SQLException {
        return usersCustomDaoHelper.deleteEntryForAll(propKey);
    }
}
