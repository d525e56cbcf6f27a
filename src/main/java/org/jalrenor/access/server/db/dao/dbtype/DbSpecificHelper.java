/*
 * Declares builders of multi-row INSERT, DELETE and SELECT statements that repeat one values
 * clause a given number of times, each tied to the DbType that getType reports.
 */
package org.jalrenor.access.server.db.dao.dbtype;

import org.jalrenor.storage.DbType;

public interface DbSpecificHelper {
    DbType getType();

    String getInsertMultipleValuesSql(String tableAndFields, String valuesSql, int numberOfValues);

    String getDeleteMultipleValuesSql(String tableAndFields, String valuesSql, int numberOfValues);

    String getQueryMultipleValuesSql(String returnedValues, String tableAndFields, String valuesSql, int numberOfValues);
}
