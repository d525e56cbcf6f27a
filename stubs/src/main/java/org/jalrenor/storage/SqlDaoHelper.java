// Stand-in for the maker's JDBC library (org.jalrenor.storage): table-bound data access that the DAOs are
// built on.
package org.jalrenor.storage;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.common.ThrowingFunction;
import org.jalrenor.storage.util.DaoUtils;

/**
 * Data access bound to one table and one row reader. Table, column and SQL fragments are joined
 * into the statement text, so they must come from code; values are always bound as parameters.
 * Statements that take a list of values run in pages of at most batchSize values.
 * <p>
 * create(entity) and update(...) map an entity to columns by name: each record component, or each
 * instance field of a class, becomes the column of the same name in snake case (projectId ->
 * project_id). Booleans are stored as 1/0, enums by name and bit sets as Base64 of their bytes.
 */
public class SqlDaoHelper<T> {
    private final JdbcHelper jdbcHelper;
    private final DbType dbType;
    private final String tableName;
    private final ThrowingFunction<ResultSet, T, SQLException> reader;
    private final Supplier<Integer> batchSize;

    public SqlDaoHelper(JdbcHelper jdbcHelper, DbType dbType, String tableName,
            ThrowingFunction<ResultSet, T, SQLException> reader, Supplier<Integer> batchSize) {
        this.jdbcHelper = jdbcHelper;
        this.dbType = dbType;
        this.tableName = tableName;
        this.reader = reader;
        this.batchSize = batchSize;
    }

    public SqlDaoHelper(JdbcHelper jdbcHelper, DbType dbType, String tableName,
            ThrowingFunction<ResultSet, T, SQLException> reader, int batchSize) {
        this(jdbcHelper, dbType, tableName, reader, () -> batchSize);
    }

    /**
     * A parameter decorator that puts the given values before the page's values.
     */
    public static Function<Object[], Object[]> buildDecorator(Object... prefix) {
        return params -> {
            Object[] result = Arrays.copyOf(prefix, prefix.length + params.length);
            System.arraycopy(params, 0, result, prefix.length, params.length);
            return result;
        };
    }

    // ---- plain statements

    public ResultSet executeSelect(String query, Object... params) throws SQLException {
        return jdbcHelper.executeSelect(controls(), query, params);
    }

    public int executeUpdate(String query, Object... params) throws SQLException {
        return jdbcHelper.executeUpdate(controls(), query, params);
    }

    /**
     * The first column of the first row as a number, 0 when there is no row.
     */
    public long executeCount(String query, Object... params) throws SQLException {
        try (ResultSet resultSet = executeSelect(query, params)) {
            return resultSet.next() ? resultSet.getLong(1) : 0;
        }
    }

    // ---- reads

    public List<T> getAll() throws SQLException {
        return findAllByQuery("SELECT * FROM " + tableName);
    }

    public List<T> findAllByQuery(String query, Object... params) throws SQLException {
        return findAllByQuery(query, reader, params);
    }

    public <R> List<R> findAllByQuery(String query, ThrowingFunction<ResultSet, R, SQLException> rowReader,
            Object... params) throws SQLException {
        List<R> result = new ArrayList<>();
        try (ResultSet resultSet = executeSelect(query, params)) {
            while (resultSet.next()) {
                result.add(rowReader.apply(resultSet));
            }
        }
        return result;
    }

    public List<T> findAllByProperty(String column, Object value) throws SQLException {
        return findAllByQuery("SELECT * FROM " + tableName + " WHERE " + column + " = ?", value);
    }

    public Optional<T> findFirstByQuery(String query, Object... params) throws SQLException {
        return findFirstValueByQuery(reader, query, params);
    }

    public Optional<T> findFirstByProperty(String column, Object value) throws SQLException {
        return findFirstValueByProperty(reader, column, value);
    }

    /**
     * The first row whose columns equal the values, given in the same order.
     */
    public Optional<T> findFirstByProperties(List<String> columns, Object... values) throws SQLException {
        return findFirstByQuery("SELECT * FROM " + tableName + " WHERE " + equalsTerms(columns, " AND "), values);
    }

    public <R> Optional<R> findFirstValueByProperty(ThrowingFunction<ResultSet, R, SQLException> valueReader,
            String column, Object value) throws SQLException {
        return findFirstValueByQuery(valueReader, "SELECT * FROM " + tableName + " WHERE " + column + " = ?", value);
    }

    public <R> Optional<R> findFirstValueByQuery(ThrowingFunction<ResultSet, R, SQLException> valueReader,
            String query, Object... params) throws SQLException {
        try (ResultSet resultSet = executeSelect(query, params)) {
            return resultSet.next() ? Optional.ofNullable(valueReader.apply(resultSet)) : Optional.empty();
        }
    }

    /**
     * Maps each row whose column is one of the values from its key to its value.
     */
    public <K, V> Map<K, V> findValuesByProperties(ThrowingFunction<ResultSet, K, SQLException> keyReader,
            ThrowingFunction<ResultSet, V, SQLException> valueReader, String column, List<?> values)
            throws SQLException {
        Map<K, V> result = new HashMap<>();
        for (List<?> page : pages(values)) {
            String query = "SELECT * FROM " + tableName + " WHERE " + column + " IN (" + placeholders(page.size()) + ")";
            try (ResultSet resultSet = executeSelect(query, page.toArray())) {
                while (resultSet.next()) {
                    result.put(keyReader.apply(resultSet), valueReader.apply(resultSet));
                }
            }
        }
        return result;
    }

    /**
     * "SELECT returnValues FROM tableNameAndField IN (...)" for each page of values, where
     * tableNameAndField ends with the column, e.g. "access_users WHERE user_id".
     */
    public List<T> findByFieldWithPagination(String returnValues, String tableNameAndField,
            Collection<?> values) throws SQLException {
        List<T> result = new ArrayList<>();
        for (List<?> page : pages(values)) {
            result.addAll(findAllByQuery("SELECT " + returnValues + " FROM " + tableNameAndField
                    + " IN (" + placeholders(page.size()) + ")", page.toArray()));
        }
        return result;
    }

    /**
     * Rows whose columns equal the values and whose inColumn is one of inValues.
     */
    public List<T> findByMultiColumnAndInClauseWithPagination(String returnValues, String table, List<String> columns,
            List<?> values, String inColumn, Collection<?> inValues) throws SQLException {
        List<T> result = new ArrayList<>();
        String prefix = "SELECT " + returnValues + " FROM " + table + " WHERE " + equalsTerms(columns, " AND ")
                + (columns.isEmpty() ? "" : " AND ") + inColumn + " IN (";
        for (List<?> page : pages(inValues)) {
            List<Object> params = new ArrayList<>(values);
            params.addAll(page);
            result.addAll(findAllByQuery(prefix + placeholders(page.size()) + ")", params.toArray()));
        }
        return result;
    }

    /**
     * Rows matching any of several column-value groups: values holds one value per column for each
     * group, one group after the other, giving "(c1 = ? AND c2 = ?) OR (c1 = ? AND c2 = ?) ...".
     * tableNameAndWhere ends with "WHERE".
     */
    public List<T> findByMultiColumnQueryWithPagination(String returnValues, String tableNameAndWhere,
            List<String> columns, List<?> values) throws SQLException {
        List<T> result = new ArrayList<>();
        String group = "(" + equalsTerms(columns, " AND ") + ")";
        int groups = values.size() / columns.size();
        int pageSize = Math.max(1, batchSize.get());
        for (int from = 0; from < groups; from += pageSize) {
            int count = Math.min(pageSize, groups - from);
            String where = String.join(" OR ", Collections.nCopies(count, group));
            List<?> params = values.subList(from * columns.size(), (from + count) * columns.size());
            result.addAll(findAllByQuery("SELECT " + returnValues + " FROM " + tableNameAndWhere + " " + where,
                    params.toArray()));
        }
        return result;
    }

    // ---- writes

    /**
     * Inserts an entity, its fields mapped to columns by name.
     */
    public int create(T entity) throws SQLException {
        Map<String, Object> columns = columnsOf(entity);
        return create(new ArrayList<>(columns.keySet()), columns.values().toArray());
    }

    public int create(List<String> columns, Object... values) throws SQLException {
        return executeUpdate("INSERT INTO " + tableName + " (" + String.join(", ", columns) + ") VALUES ("
                + placeholders(columns.size()) + ")", values);
    }

    /**
     * Writes every field of the entity except the id column to the row whose id column equals id.
     */
    public int update(String idColumn, Object id, T entity) throws SQLException {
        Map<String, Object> columns = columnsOf(entity);
        columns.remove(idColumn);
        List<Object> params = new ArrayList<>(columns.values());
        params.add(id);
        return executeUpdate("UPDATE " + tableName + " SET " + equalsTerms(columns.keySet(), ", ") + " WHERE "
                + idColumn + " = ?", params.toArray());
    }

    public int updateByProperty(Pair<String, Object> findBy, Pair<String, Object> toUpdate) throws SQLException {
        return executeUpdate("UPDATE " + tableName + " SET " + toUpdate.getLeft() + " = ? WHERE " + findBy.getLeft()
                + " = ?", toUpdate.getRight(), findBy.getRight());
    }

    public int updateByProperties(List<String> whereColumns, Stream<Object> whereValues, List<String> setColumns,
            Stream<Object> setValues) throws SQLException {
        List<Object> params = setValues.collect(Collectors.toCollection(ArrayList::new));
        whereValues.forEach(params::add);
        return executeUpdate("UPDATE " + tableName + " SET " + equalsTerms(setColumns, ", ") + " WHERE "
                + equalsTerms(whereColumns, " AND "), params.toArray());
    }

    /**
     * Inserts the values in pages, one multi-row insert per page; tableNameAndFields is
     * "table (col1, col2...)" and each value gives numberOfFields column values in that order.
     */
    @SafeVarargs
    public final <V> int paginationCreate(String tableNameAndFields, int numberOfFields,
            Function<V, Stream<Object>> valuesOf, V... values) throws SQLException {
        int result = 0;
        String row = "(" + placeholders(numberOfFields) + ")";
        for (List<V> page : pages(Arrays.asList(values))) {
            Object[] params = page.stream().flatMap(valuesOf).toArray();
            String sql;
            if (dbType == DbType.ORACLE) {
                sql = "INSERT ALL " + String.join(" ", Collections.nCopies(page.size(),
                        "INTO " + tableNameAndFields + " VALUES " + row)) + " SELECT 1 FROM DUAL";
            } else {
                sql = "INSERT INTO " + tableNameAndFields + " VALUES " + String.join(", ",
                        Collections.nCopies(page.size(), row));
            }
            result += executeUpdate(sql, params);
        }
        return result;
    }

    /**
     * Deletes the rows whose column is one of the values, page by page. The extra where terms are
     * ANDed before the IN list; the decorator gives the final parameters of each page from the
     * page's values (e.g. to put the extra terms' values first).
     */
    public int paginationDelete(String column, List<String> whereTerms, Function<Object[], Object[]> paramsDecorator,
            Object[] values) throws SQLException {
        String prefix = "DELETE FROM " + tableName + " WHERE "
                + whereTerms.stream().map(term -> term + " AND ").collect(Collectors.joining()) + column + " IN (";
        int result = 0;
        for (List<Object> page : pages(Arrays.asList(values))) {
            result += executeUpdate(prefix + placeholders(page.size()) + ")", paramsDecorator.apply(page.toArray()));
        }
        return result;
    }

    /**
     * "DELETE FROM tableNameAndFields IN (...)" for each page, where tableNameAndFields ends with
     * the compared column(s), e.g. "t WHERE project_id = ? AND user_id"; the decorator gives the
     * final parameters of each page from the values of its items.
     */
    public <V> int paginationDelete(String tableNameAndFields, int numberOfFields, Function<V, Stream<Object>> valuesOf,
            Function<Object[], Object[]> paramsDecorator, V[] values) throws SQLException {
        String item = numberOfFields == 1 ? "?" : "(" + placeholders(numberOfFields) + ")";
        int result = 0;
        for (List<V> page : pages(Arrays.asList(values))) {
            Object[] params = paramsDecorator.apply(page.stream().flatMap(valuesOf).toArray());
            result += executeUpdate("DELETE FROM " + tableNameAndFields + " IN ("
                    + String.join(", ", Collections.nCopies(page.size(), item)) + ")", params);
        }
        return result;
    }

    public int deleteAll() throws SQLException {
        return executeUpdate("DELETE FROM " + tableName);
    }

    public int deleteByProperty(String column, Object value) throws SQLException {
        return executeUpdate("DELETE FROM " + tableName + " WHERE " + column + " = ?", value);
    }

    public int deleteByProperties(List<Pair<String, Object>> columnValues) throws SQLException {
        return executeUpdate("DELETE FROM " + tableName + " WHERE "
                        + equalsTerms(columnValues.stream().map(Pair::getLeft).toList(), " AND "),
                columnValues.stream().map(Pair::getRight).toArray());
    }

    // ---- helpers

    private QueryControls controls() {
        return QueryControls.builder().build();
    }

    private <V> List<List<V>> pages(Collection<? extends V> values) {
        List<V> all = new ArrayList<>(values);
        int size = Math.max(1, batchSize.get());
        List<List<V>> pages = new ArrayList<>();
        for (int from = 0; from < all.size(); from += size) {
            pages.add(all.subList(from, Math.min(all.size(), from + size)));
        }
        return pages;
    }

    private static String placeholders(int count) {
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    private static String equalsTerms(Collection<String> columns, String separator) {
        return columns.stream().map(column -> column + " = ?").collect(Collectors.joining(separator));
    }

    private static Map<String, Object> columnsOf(Object entity) {
        Map<String, Object> columns = new LinkedHashMap<>();
        try {
            if (entity instanceof Record) {
                for (RecordComponent component : entity.getClass().getRecordComponents()) {
                    columns.put(snakeCase(component.getName()), toColumnValue(component.getAccessor().invoke(entity)));
                }
            } else {
                for (Field field : entity.getClass().getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                        field.setAccessible(true);
                        columns.put(snakeCase(field.getName()), toColumnValue(field.get(entity)));
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot read the fields of " + entity.getClass(), e);
        }
        return columns;
    }

    private static String snakeCase(String name) {
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }

    private static Object toColumnValue(Object value) {
        if (value instanceof Boolean bool) {
            return DaoUtils.booleanAsByte(bool);
        }
        if (value instanceof Enum<?> enumValue) {
            return enumValue.name();
        }
        if (value instanceof BitSet bitSet) {
            return Base64.getEncoder().encodeToString(bitSet.toByteArray());
        }
        return value;
    }
}
