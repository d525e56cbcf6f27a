/*
 * Keeps the federation event log in access_federation_log. Plain inserts and deletes by id or age
 * go through AccessJdbcHelper. Reads go through a SqlDaoHelper from the same factory, which maps
 * rows with getFromResultSet, and QueryWriter builds dialect-specific paged queries. Readers can
 * page forward through events ordered by created and then log_id, passing the last seen time and
 * id back in as the next cursor.
 */
package org.jalrenor.access.server.db.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.jalrenor.access.server.db.entity.DbFederationEvent;
import org.jalrenor.access.server.db.util.AccessJdbcHelper;
import org.jalrenor.storage.SqlDaoHelper;
import org.jalrenor.storage.util.querybuilder.QueryWriter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class AccessFederationEventsDao {
    private static final String FEDERATION_LOG_TABLE = "access_federation_log";
    private static final String CREATED_COLUMN = "created";
    private static final String LOG_ID = "log_id";
    /**
     * The placeholder order matches the argument order in insert: id, created, type, change type,
     * message time and data.
     */
    private static final String INSERT_EVENT_SQL = "INSERT INTO " + FEDERATION_LOG_TABLE + " (" + LOG_ID + ", " + CREATED_COLUMN + ", " +
            "message_type, message_change_type, message_time, message_data) VALUES(?, ?, ?, ?, ?, ?)";
    /**
     * The comparison is <=, so events created exactly at the limit are deleted too. Example: a
     * limit of 500 removes an event created at 500.
     */
    private static final String DELETE_EVENTS_BEFORE_OR_EQUALS_SQL = "DELETE FROM " + FEDERATION_LOG_TABLE + " WHERE " + CREATED_COLUMN + " <= " + " ?";
    private static final String DELETE_EVENT_BY_ID_SQL = "DELETE FROM " + FEDERATION_LOG_TABLE + " WHERE log_id = ?";

    private final AccessJdbcHelper jdbcHelper;
    private final SqlDaoHelper<DbFederationEvent> eventsDaoHelper;

    @Autowired
    public AccessFederationEventsDao(SqlDaoHelperFactory sqlDaoHelperFactory) {
        this.jdbcHelper = sqlDaoHelperFactory.getAccessJdbcHelper();
        this.eventsDaoHelper = sqlDaoHelperFactory.createSqlDaoHelper(FEDERATION_LOG_TABLE, this::getFromResultSet);
    }

    public int insert(@Nonnull DbFederationEvent event) throws SQLException {
        return jdbcHelper.executeUpdate(INSERT_EVENT_SQL, event.getId(), event.getCreated(),
                event.getMessageType(), event.getMessageChangeType(), event.getMessageTime(), event.getMessageData());
    }

    public int deleteById(long id) throws SQLException {
        return jdbcHelper.executeUpdate(DELETE_EVENT_BY_ID_SQL, id);
    }

    /**
     * ageLimit is compared against created, and the method returns the number of rows deleted.
     */
    public int deleteBefore(@Nonnull Long ageLimit) throws SQLException {
        return jdbcHelper.executeUpdate(DELETE_EVENTS_BEFORE_OR_EQUALS_SQL, ageLimit);
    }

    public List<DbFederationEvent> getAll() throws SQLException {
        return eventsDaoHelper.getAll();
    }

    /**
     * created >= lastSeen is inclusive, so events at the boundary time come back again. When
     * cursor is set, only log ids above it are kept. Example: lastSeen 100 and cursor 7 give WHERE
     * created >= ? AND log_id > ? with params [100, 7], sorted by created and then log_id, and
     * capped at limit rows.
     */
    public List<DbFederationEvent> findEventsCreatedAfter(long lastSeen, long limit, Long cursor) throws SQLException {
        QueryWriter queryWriter;
        String where = CREATED_COLUMN + " >= ?";
        queryWriter = new QueryWriter(jdbcHelper.getDbType())
                .select("*")
                .from(FEDERATION_LOG_TABLE)
                .orderBy(CREATED_COLUMN + " ASC, " + LOG_ID + " ASC")
                .limit(limit);
        List<Object> params = new ArrayList<>();
        params.add(lastSeen);
        // Parameters are appended in the same order as their placeholders, so lastSeen must be
        // added first.
        if (cursor != null) {
            where += " AND " + LOG_ID + " > ?";
            params.add(cursor);
        }
        queryWriter = queryWriter.where(where);
        return eventsDaoHelper.findAllByQuery(queryWriter.build(), params.toArray());
    }

    /**
     * Sorts newest first and skips eventNum rows, which makes eventNum a zero-based position from
     * the newest. Example: with created times 10, 20 and 30, eventNum 0 gives 30 and eventNum 1
     * gives 20. An offset at or past the row count matches no row.
     */
    public Optional<Long> getTimeOfEventByNumber(long eventNum) throws SQLException {
        QueryWriter queryWriter = new QueryWriter(jdbcHelper.getDbType())
                .select(CREATED_COLUMN)
                .from(FEDERATION_LOG_TABLE)
                .limit(1)
                .offset(eventNum)
                .orderBy(CREATED_COLUMN + " DESC");
        return eventsDaoHelper.findFirstValueByQuery(resultSet -> resultSet.getLong(CREATED_COLUMN), queryWriter.build());
    }

    /**
     * Sorting in descending order puts the latest created time at or before priorTo first, and
     * that value is the one returned. Example: with times 10, 20 and 30 and priorTo 25, the result
     * is 20.
     */
    public Optional<Long> findLastEventCreated(long priorTo) throws SQLException {
        return eventsDaoHelper.findFirstValueByQuery(
                resultSet -> resultSet.getLong(CREATED_COLUMN),
                "SELECT " + CREATED_COLUMN + " FROM " + FEDERATION_LOG_TABLE + " WHERE " + CREATED_COLUMN + " <= ?" + " ORDER BY " + CREATED_COLUMN + " DESC",
                priorTo
        );
    }

    public int deleteAll() throws SQLException {
        return eventsDaoHelper.deleteAll();
    }

    /**
     * The constructor arguments are positional, so they must follow the order id, created, type,
     * change type, message time and data.
     */
    private DbFederationEvent getFromResultSet(ResultSet resultSet) throws SQLException {
        return new DbFederationEvent(
                resultSet.getLong(LOG_ID),
                resultSet.getLong(CREATED_COLUMN),
                resultSet.getString("message_type"),
                resultSet.getString("message_change_type"),
                resultSet.getLong("message_time"),
                resultSet.getBytes("message_data"));
    }
}
