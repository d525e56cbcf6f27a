// Stand-in for the maker's JDBC library (org.jalrenor.storage): raised when the database cannot be reached.
package org.jalrenor.storage;

public class DataSourceHealthException extends RuntimeException {
    public DataSourceHealthException(String message) {
        super(message);
    }

    public DataSourceHealthException(String message, Throwable cause) {
        super(message, cause);
    }
}
