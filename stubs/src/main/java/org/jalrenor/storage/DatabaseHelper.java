// Stand-in for the maker's JDBC library (org.jalrenor.storage): the statements an id generator needs.
package org.jalrenor.storage;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface DatabaseHelper {
    /**
     * The first column of the first row as a long, or -1 when there is no row.
     */
    long executeSelectLong(String query, Object... params) throws SQLException;

    ResultSet executeSelect(String query, Object... params) throws SQLException;

    int executeUpdate(String query, Object... params) throws SQLException;
}
