// Stand-in for the platform's eventing library: the SQL access the outbox gets from the host
// program (implemented by the program).
package org.jalrenor.eventing.jfbus.outbox.bridge;

import java.sql.SQLException;
import java.util.List;

public interface OutboxDatabaseBridge {
    <T> T executeSelect(ResultSetExtractor<T> extractor, String sql, Object... params) throws SQLException;

    int executeUpdate(String sql, Object... params) throws SQLException;

    int executeUpdateWithTimeout(int timeoutSec, String sql, Object... params) throws SQLException;

    void executeBatch(String sql, List<Object[]> batchParams) throws SQLException;

    DatabaseType getDatabaseType();
}
