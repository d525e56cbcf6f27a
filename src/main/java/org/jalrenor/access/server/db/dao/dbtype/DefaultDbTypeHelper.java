/*
 * Builds multi-row SQL by putting a fixed keyword prefix before numberOfValues copies of valuesSql
 * joined with ", ". getType returns null, so this helper reports no specific DbType.
 */
package org.jalrenor.access.server.db.dao.dbtype;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jalrenor.storage.DbType;
import org.springframework.stereotype.Component;

@Component
public class DefaultDbTypeHelper implements DbSpecificHelper {
    @Override
    public DbType getType() {
        return null;
    }

    @Override
    public String getInsertMultipleValuesSql(String tableAndFields, String valuesSql, int numberOfValues) {
        // For example, tableAndFields "t (a, b)", valuesSql "(?, ?)" and 2 give "INSERT INTO t (a,
        // b) VALUES (?, ?), (?, ?)"; with zero values nothing follows VALUES.
        return "INSERT INTO " + tableAndFields + " VALUES " +
                IntStream.range(0, numberOfValues).mapToObj(i -> valuesSql).collect(Collectors.joining(", "));
    }

    @Override
    public String getDeleteMultipleValuesSql(String tableAndFields, String valuesSql, int numberOfValues) {
        // The caller's tableAndFields text is followed directly by " IN (", so it must supply the
        // WHERE clause and the matched column itself; zero values give "IN ()".
        return "DELETE FROM " + tableAndFields + " IN (" +
                IntStream.range(0, numberOfValues).mapToObj(i -> valuesSql).collect(Collectors.joining(", ")) + ")";
    }

    @Override
    public String getQueryMultipleValuesSql(String returnedValues, String tableAndFields, String valuesSql, int numberOfValues) {
        return "SELECT " + returnedValues + " FROM " + tableAndFields + " IN (" +
                IntStream.range(0, numberOfValues).mapToObj(i -> valuesSql).collect(Collectors.joining(", ")) + ")";
    }
}
