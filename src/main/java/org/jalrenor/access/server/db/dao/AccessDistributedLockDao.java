/*
 * Stores named locks in access_distributed_lock through a SqlDaoHelper made by the default
 * factory. A lock row records its owner and the time it was last modified. Callers insert the row
 * with createLock, then claim or renew it with updateLock. A holder releases it with deleteLock,
 * which removes the row only for the owner that wrote it.
 */
package org.jalrenor.access.server.db.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.server.db.entity.DbLock;
import org.jalrenor.storage.SqlDaoHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

@Repository
public class AccessDistributedLockDao {

    private static final String DISTRIBUTED_LOCK_TABLE = "access_distributed_lock";
    private static final String LOCK_NAME_COLUMN = "lock_name";
    private static final String OWNER_COLUMN = "owner";
    private static final String MODIFIED_COLUMN = "modified";
    private static final String EQ_PARAM = " = ?";

    private final SqlDaoHelper<DbLock> lockDaoHelper;

    @Autowired
    public AccessDistributedLockDao(@Qualifier("sqlDaoHelperDefaultFactory") SqlDaoHelperDefaultFactory sqlDaoHelperFactory) {
        this.lockDaoHelper = sqlDaoHelperFactory.createSqlDaoHelper(DISTRIBUTED_LOCK_TABLE, this::getFromResultSet);
    }

    /**
     * Returns the insert count. The case where the lock row already exists is left to the database
     * and SqlDaoHelper.
     */
    public int createLock(DbLock lock) throws SQLException {
        return lockDaoHelper.executeUpdate(
                "INSERT INTO " + DISTRIBUTED_LOCK_TABLE + "(" + LOCK_NAME_COLUMN + "," + OWNER_COLUMN + "," + MODIFIED_COLUMN + ") VALUES (?, ?, ?)",
                new Object[]{lock.getLockName(), lock.getOwner(), lock.getModified()});
    }

    public Optional<DbLock> getLock(String lockName) throws SQLException {
        return lockDaoHelper.findFirstByProperty(LOCK_NAME_COLUMN, lockName);
    }

    /**
     * The update succeeds only if the stored lock has gone stale or already belongs to this owner.
     * A result of 1 means the caller now holds the lock, and 0 means another owner holds it or no
     * row exists. Example: stored modified 1000 and staleDuration 500. With modified 1600,
     * 1000+500 < 1600, so any owner takes the lock. With 1400 the check fails, and only the
     * current owner renews it.
     */
    public int updateLock(String lockKey, String owner, long modified, long staleDuration) throws SQLException {
        return lockDaoHelper.executeUpdate("UPDATE " + DISTRIBUTED_LOCK_TABLE + " SET " + OWNER_COLUMN + EQ_PARAM + ", " + MODIFIED_COLUMN + EQ_PARAM +
                " WHERE " + LOCK_NAME_COLUMN + EQ_PARAM + " AND (" + MODIFIED_COLUMN + " + ? < ? OR " + OWNER_COLUMN + EQ_PARAM + ")",
                new Object[]{owner, modified, lockKey, staleDuration, modified, owner});
    }

    public boolean deleteLock(String lockKey, String owner) throws SQLException {
        // The row must match both name and owner, so a caller cannot release a lock held by
        // someone else. The method returns true only when exactly one row was deleted.
        return lockDaoHelper.deleteByProperties(List.of(Pair.of(LOCK_NAME_COLUMN, lockKey), Pair.of(OWNER_COLUMN, owner))) == 1;
    }

    public int deleteAll() throws SQLException {
        return lockDaoHelper.deleteAll();
    }

    private DbLock getFromResultSet(ResultSet resultSet) throws SQLException {
        return DbLock.builder()
                .lockName(resultSet.getString(LOCK_NAME_COLUMN))
                .owner(resultSet.getString(OWNER_COLUMN))
                .modified(resultSet.getLong(MODIFIED_COLUMN))
                .build();
    }

}
