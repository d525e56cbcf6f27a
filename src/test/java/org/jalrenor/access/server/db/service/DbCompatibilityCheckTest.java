package org.jalrenor.access.server.db.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.jalrenor.access.server.db.util.AccessJdbcHelper;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.junit.jupiter.api.Test;

/**
 * The start-up database compatibility check on the program's Derby database: the start stored the sort order of
 * its test rows, a check of the same database passes, and a changed order stops it.
 */
class DbCompatibilityCheckTest {

    @Test
    void storedSortOrderIsCheckedAndAChangeStopsTheCheck() throws Exception {
        DbCompatibilityCheck check = AccessTestServer.bean(DbCompatibilityCheck.class);
        AccessJdbcHelper jdbc = AccessTestServer.bean(AccessJdbcHelper.class);
        assertThat(rows(jdbc)).containsExactly("\"0102\"=1", "0102=2");
        check.check();

        // As if the database now sorted the two rows the other way round.
        jdbc.executeUpdate("UPDATE access_db_check SET sorting_order = 3 - sorting_order");
        try {
            assertThatThrownBy(check::check).isInstanceOf(IllegalStateException.class)
                    .hasMessageContaining("access_db_check");
        } finally {
            jdbc.executeUpdate("UPDATE access_db_check SET sorting_order = 3 - sorting_order");
        }
        check.check();
    }

    private static List<String> rows(AccessJdbcHelper jdbc) throws Exception {
        List<String> rows = new ArrayList<>();
        try (ResultSet resultSet = jdbc.executeSelect("SELECT username, sorting_order FROM access_db_check ORDER BY username")) {
            while (resultSet.next()) {
                rows.add(resultSet.getString(1) + "=" + resultSet.getInt(2));
            }
        }
        return rows;
    }
}
