/*
 * Wraps a checked SQLException in an AccessStorageException with an empty message, keeping it as
 * the cause.
 */
package org.jalrenor.access.server.db.util;

import java.sql.SQLException;

import org.jalrenor.access.server.exception.AccessStorageException;

public class SQLRuntimeException extends AccessStorageException {
    public SQLRuntimeException(SQLException e) {
        super("", e);
    }
}
