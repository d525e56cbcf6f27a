/*
 * Adapts the scheduler library's JDBC access so instants are stored as epoch-millisecond numbers
 * in BIGINT columns instead of SQL timestamps. Task data is written as raw bytes, and no explicit
 * query limit clause is used.
 */
package org.jalrenor.access.server.jobs.jdbc;

import com.github.kagkarlsson.scheduler.jdbc.DefaultJdbcCustomization;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;

public class JFrogJdbcCustomization extends DefaultJdbcCustomization {

    public JFrogJdbcCustomization(boolean persistTimestampInUTC) {
        super(persistTimestampInUTC);
    }

    @Override
    public String getName() {
        return "JFROG";
    }

    public void setInstant(PreparedStatement p, int index, Instant value) throws SQLException {
        if (value != null) {
            // For example, one second after the epoch is written as 1000.
            p.setLong(index, value.toEpochMilli());
        } else {
            p.setNull(index, Types.BIGINT);
        }
    }

    public Instant getInstant(ResultSet rs, String columnName) throws SQLException {
        // getLong returns 0 for SQL NULL, so wasNull is what separates a missing time from the
        // epoch itself.
        long millis = rs.getLong(columnName);
        return rs.wasNull() ? null : Instant.ofEpochMilli(millis);
    }

    public void setTaskData(PreparedStatement p, int index, byte[] data) throws SQLException {
        p.setBytes(index, data);
    }

    @Override
    public boolean supportsExplicitQueryLimitPart() {
        return false;
    }
}
