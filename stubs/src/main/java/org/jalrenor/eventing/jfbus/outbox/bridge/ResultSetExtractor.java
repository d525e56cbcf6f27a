// Stand-in for the platform's eventing library: reads a query result inside the bridge call.
package org.jalrenor.eventing.jfbus.outbox.bridge;

import java.sql.ResultSet;
import java.sql.SQLException;

@FunctionalInterface
public interface ResultSetExtractor<T> {
    T extract(ResultSet resultSet) throws SQLException;
}
