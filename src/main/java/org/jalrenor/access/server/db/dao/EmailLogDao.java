package org.jalrenor.access.server.db.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;

import org.jalrenor.access.server.db.util.AccessJdbcHelper;
import org.jalrenor.common.ClockUtils;
import org.springframework.stereotype.Repository;

/**
 * Represents the access_emails_log table.
 */
@Repository
public class EmailLogDao {
    private static final String TABLE_NAME = "access_emails_log";
    private static final String LAST_SENT_COLUMN = "last_sent";
    private static final String EMAIL_COLUMN = "email";
    private static final String INSERT_SQL = "INSERT INTO " + TABLE_NAME + " (" + EMAIL_COLUMN + ", " + LAST_SENT_COLUMN + ") VALUES (?, ?)";
    private static final String CHECK_SQL = "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE " + EMAIL_COLUMN + " = ? AND " + LAST_SENT_COLUMN + " > ?";
    /**
     * Uses <= while CHECK_SQL uses >. An entry stamped exactly at local midnight is therefore
     * deleted and is not counted as today.
     */
    private static final String MAINTAIN_SQL = "DELETE FROM " + TABLE_NAME + " WHERE " + LAST_SENT_COLUMN + " <= ?";

    private final AccessJdbcHelper jdbcHelper;

    public EmailLogDao(AccessJdbcHelper jdbcHelper) {
        this.jdbcHelper = jdbcHelper;
    }

    /**
     * Inserts a new email entry.
     *
     * @param email Email to persist
     * @throws SQLException In case of DB error
     */
    public void create(String email) throws SQLException {
        // Stored as epoch millis so it compares directly with getTodayInEpochMs.
        long now = ClockUtils.epochMillis();
        jdbcHelper.executeUpdate(INSERT_SQL, email, now);
    }

    /**
     * Get the entries count of an email for today (sent after the start of the current day)
     *
     * @param email Email to check
     * @return Entries for today
     * @throws SQLException In case of DB error
     */
    public int getLogEntriesCountForToday(String email) throws SQLException {
        // Calculate the start of today (midnight today) in epoch
        long todayInEpoch = getTodayInEpochMs();

        // Query the database to count the number of records where last_sent is after midnight today
        int count = 0;
        try (ResultSet resultSet = jdbcHelper.executeSelect(CHECK_SQL, email, todayInEpoch)) {
            if (resultSet.next()) {
                count = resultSet.getInt(1);  // Get the count from the result
            }
        }
        return count;
    }

    /**
     * Delete entries that were sent before today
     *
     * @throws SQLException In case of DB error
     */
    public void cleanup() throws SQLException {
        // Calculate the start of today (midnight today) in epoch
        long todayInEpoch = getTodayInEpochMs();

        // Delete entries where last_sent is at or before todayInEpoch
        jdbcHelper.executeUpdate(MAINTAIN_SQL, todayInEpoch);
    }

    /**
     * Get today's time since epoch in milliseconds.
     * Always rounds to the day start.
     */
    private long getTodayInEpochMs() {
        // Gives local midnight using the offset in effect now, times 1000 to get milliseconds. For
        // example, at offset +02:00 this is 22:00 UTC on the previous day. On a day the offset
        // changes, the current offset differs from the one at midnight.
        return LocalDate.now().toEpochSecond(LocalTime.MIN, OffsetDateTime.now().getOffset()) * 1000;
    }
}
