// Stand-in for the maker's JDBC library (org.jalrenor.storage.id): a source of unique long ids.
package org.jalrenor.storage.id;

import java.sql.SQLException;

public interface IdGenerator {
    /**
     * Prepares the generator's storage; safe to call more than once.
     */
    void initialize() throws SQLException;

    long nextId();
}
