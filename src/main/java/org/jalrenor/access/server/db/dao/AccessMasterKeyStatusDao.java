/*
 * Reads and writes master key status rows in the access_master_key_status table through a helper
 * whose row mapper is getEntryFromResultSet. Every SQLException is rethrown as
 * MasterKeyStorageException. The lookups expect at most one row and throw IllegalStateException
 * when they find more.
 */
package org.jalrenor.access.server.db.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.annotation.Nonnull;

import org.jalrenor.access.key.master.exception.MasterKeyStorageException;
import org.jalrenor.access.key.master.status.DbMasterKeyStatus;
import org.jalrenor.access.key.master.status.DbMasterKeyStatus.DbMasterKeyStatusEnum;
import org.jalrenor.access.key.master.status.MasterKeyStatusDao;
import org.jalrenor.access.server.db.util.AccessJdbcHelper;
import org.jalrenor.storage.SqlDaoHelper;
import org.springframework.stereotype.Repository;

/**
 * An implementation of {@link MasterKeyStatusDao} that uses an SQL DB.
 */
@Repository
public class AccessMasterKeyStatusDao implements MasterKeyStatusDao {
    private static final String TABLE_NAME = "access_master_key_status";

    private final AccessJdbcHelper jdbcHelper;
    private final SqlDaoHelper<DbMasterKeyStatus> keyDaoHelper;

    /**
     * Passing the mapper to the helper lets getAll, deleteByProperty and findAllByQuery return
     * ready DbMasterKeyStatus objects.
     */
    AccessMasterKeyStatusDao(SqlDaoHelperFactory sqlDaoHelperFactory) {
        this.jdbcHelper = sqlDaoHelperFactory.getAccessJdbcHelper();
        this.keyDaoHelper = sqlDaoHelperFactory.createSqlDaoHelper(TABLE_NAME, resultSet -> getEntryFromResultSet(resultSet));
    }

    public DbMasterKeyStatus getMasterKeyStatus() {
        List<DbMasterKeyStatus> keys;
        try {
            keys = keyDaoHelper.getAll();
        } catch (SQLException e) {
            throw new MasterKeyStorageException("Failed while searching master key file information.", e);
        }
        // When there are two or more rows, this throws rather than choosing one; an empty table
        // gives null.
        if (keys.size() > 1) {
            throw new IllegalStateException("Multiple master key fingerprints found in the DB.");
        }
        if (!keys.isEmpty()) {
            return keys.get(0);
        }
        return null;
    }

    public int addMasterKeyStatus(DbMasterKeyStatus masterKeyStatus) {
        try {
            // Values are given by position, so their order must match the table's column order;
            // the first value is always 1. The status is stored by enum name, which
            // getEntryFromResultSet turns back into the enum with valueOf.
            return jdbcHelper.executeUpdate("INSERT INTO " + TABLE_NAME + " VALUES(?, ?, ?, ?, ?)", 1, masterKeyStatus.getStatus().name(), masterKeyStatus.getSetByNodeId(), masterKeyStatus.getKid(), masterKeyStatus.getExpires());
        } catch (SQLException e) {
            throw new MasterKeyStorageException("Could not save master key fingerprint.", e);
        }
    }

    public boolean removeMasterKeyStatus(String fingerprint) {
        try {
            // Returns true if at least one row with this kid was deleted, and false if none
            // matched.
            return keyDaoHelper.deleteByProperty("kid", fingerprint) > 0;
        } catch (SQLException e) {
            throw new MasterKeyStorageException(e);
        }
    }

    public boolean exists(String keyFingerprint) {
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE kid = ?";
        List<DbMasterKeyStatus> keys;
        try {
            // The fingerprint binds to the single placeholder. Two matching rows throw below, and
            // no rows means false.
            keys = keyDaoHelper.findAllByQuery(query, keyFingerprint);
        } catch (SQLException e) {
            throw new MasterKeyStorageException("Could not find master key fingerprint.", e);
        }
        if (keys.size() > 1) {
            throw new IllegalStateException("Multiple master key fingerprints found in the DB.");
        }
        return !keys.isEmpty();
    }

    @Nonnull
    private DbMasterKeyStatus getEntryFromResultSet(ResultSet resultSet) throws SQLException {
        String kid = resultSet.getString("kid");
        // If the stored text is not exactly a constant name, valueOf throws
        // IllegalArgumentException, which is not wrapped as a storage error.
        DbMasterKeyStatusEnum status = DbMasterKeyStatusEnum.valueOf(
                resultSet.getString("status"));
        String setByNodeId = resultSet.getString("set_by_node_id");
        long expires = resultSet.getLong("expires");
        return new DbMasterKeyStatus(kid, status, setByNodeId, expires);
    }
}
