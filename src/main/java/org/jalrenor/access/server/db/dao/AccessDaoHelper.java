/*
 * Provides generic SQL helpers for one table, with rows turned into V by a reader function given
 * at construction. Single-row and list finders run one select and apply a reader to the rows they
 * read. Batch inserts, batch deletes and lookups by many values split their input into chunks of
 * PAGINATION_SIZE and issue one statement per chunk. The database-specific helper builds the
 * multi-value SQL for each chunk. Table and column names are concatenated into the SQL text, and
 * only the values are bound as parameters.
 */
package org.jalrenor.access.server.db.dao;

import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.server.db.util.AccessJdbcHelper;
import org.jalrenor.common.ThrowingFunction;
import org.jalrenor.common.ArgUtils;

class AccessDaoHelper<V> {
    private final AccessJdbcHelper jdbcHelper;
    private final String tableName;
    /**
     * Reads one V from the current row; the loops in this class call next() themselves before each
     * call.
     */
    private final ThrowingFunction<ResultSet, V, SQLException> readValue;

    /**
     * Largest number of items put into one statement by the paginated methods, so 250 items run as
     * chunks of 100, 100 and 50.
     */
    public static final int PAGINATION_SIZE = 100;

    /**
     * Fails at construction rather than at the first query when a collaborator or the table name
     * is missing.
     */
    AccessDaoHelper(AccessJdbcHelper jdbcHelper, String tableName, ThrowingFunction<ResultSet, V, SQLException> readValue) {
        this.jdbcHelper = Objects.requireNonNull(jdbcHelper, "jdbc helper is required");
        this.tableName = ArgUtils.requireNonBlank(tableName, "table name is required");
        this.readValue = Objects.requireNonNull(readValue, "readValue function is required");
    }

    @Nonnull
    List<V> getAll() throws SQLException {
        return findAllByQuery("SELECT * FROM " + tableName);
    }

    @Nonnull
    Optional<V> findFirstByProperty(@Nonnull String property, @Nonnull Object value) throws SQLException {
        return findFirstValueByProperty(readValue, property, value);
    }

    @Nonnull
    Optional<V> findFirstByQuery(@Nonnull String query, Object... params) throws SQLException {
        return findFirstValueByQuery(readValue, query, params);
    }

    @Nonnull
    <T> Optional<T> findFirstValueByProperty(@Nonnull ThrowingFunction<ResultSet, T, SQLException> valueReader, @Nonnull String property, @Nonnull Object value) throws SQLException {
        // property is pasted into the SQL as a column name, so it must come from code, while value
        // is bound to the single placeholder.
        String query = "SELECT * FROM " + tableName + " WHERE " + property + " = ?";
        return findFirstValueByQuery(valueReader, query, value);
    }

    @Nonnull
    <T> Optional<T> findFirstValueByQuery(@Nonnull ThrowingFunction<ResultSet, T, SQLException> valueReader, @Nonnull String query, Object... params) throws SQLException {
        T value = null;
        // Only the first row is read, and the result set is closed before returning, whether or
        // not a row existed.
        try (ResultSet resultSet = jdbcHelper.executeSelect(query, params)) {
            if (resultSet.next()) {
                value = valueReader.apply(resultSet);
            }
        }
        // A reader that returns null gives an empty Optional, the same as when no row matched.
        return Optional.ofNullable(value);
    }

    @Nonnull
    <K, T> Map<K, T> findValuesByProperties(@Nonnull ThrowingFunction<ResultSet, K, SQLException> keyReader, @Nonnull ThrowingFunction<ResultSet, T, SQLException> valueReader, @Nonnull String property, @Nonnull List<K> values) throws SQLException {
        Map<K, T> result = Maps.newHashMap();
        // An empty values list returns a new empty mutable map and sends no query.
        if (values.size() == 0) {
            return result;
        }
        // The row's key and value go into the map, so when two rows give the same key the later
        // row replaces the earlier one.
        ThrowingFunction<ResultSet, T, SQLException> resultCollector = resultSet -> result.put(keyReader.apply(resultSet), valueReader.apply(resultSet));
        // The WHERE clause and column are passed as the table part; the database-specific helper
        // adds the placeholders for each chunk.
        findByQueryWithPagination("*", tableName + " WHERE " + property, values, resultCollector);
        return result;
    }

    <T> int paginationCreate(String tableNameAndFields,
                             int numberOfFields,
                             Function<T, Stream<Object>> groupToValues,
                             ThrowingFunction<List<T>, Integer, SQLException> postIterationInserts,
                             T[] values) throws SQLException {

        // The insert SQL shape comes from the database-specific helper, given one row's
        // placeholder group and the chunk's row count; parameters are not decorated.
        BiFunction<String, Integer, String> sqlBuilder = (v, s) -> jdbcHelper.getDbSpecificHelper().getInsertMultipleValuesSql(tableNameAndFields, v, s);
        return updatePagination(numberOfFields, groupToValues, postIterationInserts, sqlBuilder, Function.identity(), values);
    }

    <T> int paginationDelete(String tableNameAndFields,
                             int numberOfFields,
                             Function<T, Stream<Object>> groupToValues,
                             ThrowingFunction<List<T>, Integer, SQLException> postIteration,
                             Function<Object[], Object[]> paramsDecorator,
                             T[] values) throws SQLException {

        // Unlike create, the caller supplies a decorator that may change each chunk's flattened
        // parameters before execution.
        BiFunction<String, Integer, String> sqlBuilder = (v, s) -> jdbcHelper.getDbSpecificHelper().getDeleteMultipleValuesSql(tableNameAndFields, v, s);
        return updatePagination(numberOfFields, groupToValues, postIteration, sqlBuilder, paramsDecorator, values);
    }

    private <T> int updatePagination(int numberOfFields,
                                     Function<T, Stream<Object>> groupToValues,
                                     ThrowingFunction<List<T>, Integer, SQLException> postIteration,
                                     BiFunction<String, Integer, String> sqlBuilder,
                                     Function<Object[], Object[]> paramsDecorator,
                                     T[] values) throws SQLException {
        List<T> fullList = Arrays.asList(values);
        // An empty array returns 0 without building SQL or calling postIteration.
        if (fullList.size() == 0) {
            return 0;
        }
        int res = 0;
        int passed = 0;
        // Builds the placeholder group for one item: one field gives "? " and three fields give
        // "(?,?,?)".
        String valuesString = numberOfFields == 1 ? "? " : "(" + StringUtils.repeat("?", ",", numberOfFields) + ")";
        int toIndex = Math.min(PAGINATION_SIZE + passed, fullList.size());
        List<T> subList;
        // For 250 items the chunks are [0,100), [100,200) and [200,250); then passed equals
        // toIndex, the sublist is empty and the loop stops.
        while (passed <= toIndex && (subList = fullList.subList(passed, toIndex)).size() > 0) {
            String sql = sqlBuilder.apply(valuesString, subList.size());
            // Each item expands to numberOfFields values in the order of the column list, so 100
            // items of 5 fields bind 500 parameters.
            Object[] params = subList.stream()
                    .flatMap(groupToValues)
                    .toArray(Object[]::new);
            params = paramsDecorator.apply(params);
            // The result adds the affected-row counts of every chunk, plus whatever postIteration
            // returns for each chunk.
            res += jdbcHelper.executeUpdate(sql, params);
            if (postIteration != null) {
                res += postIteration.apply(subList);
            }

            passed += subList.size();
            toIndex = Math.min(PAGINATION_SIZE + passed, fullList.size());
        }
        return res;
    }

    public <T> List<V> findByQueryWithPagination(@Nonnull String returnValues, @Nonnull String tableNameAndFields, Collection<T> params) throws SQLException {
        List<V> result = new ArrayList<>();
        ThrowingFunction<ResultSet, Boolean, SQLException> resultCollector = resultSet -> result.add(readValue.apply(resultSet));
        findByQueryWithPagination(returnValues, tableNameAndFields, params, resultCollector);
        return Collections.unmodifiableList(result);
    }

    /**
     * This method's V is its own type parameter, separate from the class's V; collectors use the
     * return value only as a lambda result.
     */
    private <T, V> void findByQueryWithPagination(@Nonnull String returnValues, @Nonnull String tableNameAndFields, Collection<T> params, ThrowingFunction<ResultSet, V, SQLException> resultsCollector) throws SQLException {
        // Copies params so sublists can be taken from any Collection; the chunk order follows the
        // collection's iteration order.
        List<T> fullList = new ArrayList<>(params);

        int passed = 0;
        int toIndex = Math.min(PAGINATION_SIZE + passed, fullList.size());
        List<T> subList;
        while (passed <= toIndex && (subList = fullList.subList(passed, toIndex)).size() > 0) {

            Object[] currentParams = subList.toArray();
            String query = jdbcHelper
                    .getDbSpecificHelper()
                    .getQueryMultipleValuesSql(returnValues, tableNameAndFields, "?", subList.size());

            try (ResultSet resultSet = jdbcHelper.executeSelect(query, currentParams)) {
                while (resultSet.next()) {
                    resultsCollector.apply(resultSet);
                }
            }

            passed += subList.size();
            toIndex = Math.min(PAGINATION_SIZE + passed, fullList.size());
        }
    }

    @Nonnull
    List<V> findAllByProperty(@Nonnull String property, Object value) throws SQLException {
        String query = "SELECT * FROM " + tableName + " WHERE " + property + " = ?";
        return findAllByQuery(query, value);
    }

    @Nonnull
    List<V> findAllByQuery(@Nonnull String query, Object... params) throws SQLException {
        // Rows keep the order the database returns them in, and the caller receives a read-only
        // view.
        List<V> result = new LinkedList<>();
        try (ResultSet resultSet = jdbcHelper.executeSelect(query, params)) {
            while (resultSet.next()) {
                V entity = readValue.apply(resultSet);
                result.add(entity);
            }
        }
        return Collections.unmodifiableList(result);
    }

    int deleteAll() throws SQLException {
        return jdbcHelper.executeUpdate("DELETE FROM " + tableName);
    }

    int deleteByProperty(String property, Object value) throws SQLException {
        return jdbcHelper.executeUpdate("DELETE FROM " + tableName + " WHERE " + property + " = ?", value);
    }

    int updateByProperty(Pair<String, Object> findBy, Pair<String, Object> toUpdate) throws SQLException {
        // Parameters are bound in placeholder order, so the new value comes first and the match
        // value second.
        return jdbcHelper.executeUpdate("UPDATE " + tableName
                        + " SET " + toUpdate.getLeft() + " = ? WHERE " + findBy.getLeft() + " = ?",
                toUpdate.getRight(), findBy.getRight());
    }
}
