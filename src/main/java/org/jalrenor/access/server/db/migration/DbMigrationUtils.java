package org.jalrenor.access.server.db.migration;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.config.mapping.AccessConfigurationImpl;
import org.jalrenor.access.server.config.mutable.MutableAccessConfiguration;
import org.jalrenor.access.server.db.entity.DbConfig;
import org.jalrenor.access.server.model.mapping.jackson.ModelMappingHelper;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.ThrowingFunction;
import org.jalrenor.storage.StringInputStream;
import org.jalrenor.storage.util.DbStatementUtils;

@Slf4j
public abstract class DbMigrationUtils {

    public static final String ACCESS_CONFIG_KEY_NAME = "access";

    /**
     * Together with abstract, this makes the class impossible to instantiate; it holds static
     * helpers only.
     */
    private DbMigrationUtils() {
    }

    /**
     * Execute a read query using the provided SQL connection.
     *
     * @param connection The SQL connection to use.
     * @param query      The SQL query to execute.
     * @param args       Query arguments to use if needed.
     * @return Results of the query as a List of Maps.
     */
    public static List<Map<String, Object>> readQuery(
            Connection connection, String query, Object... args) throws SQLException {
        // Column labels are lowercased so map keys don't depend on how the database cases
        // identifiers. LinkedHashMap keeps the column order.
        return readQuery(connection, resultSet -> {
            Map<String, Object> row = Maps.newLinkedHashMap();
            ResultSetMetaData metaData = resultSet.getMetaData();
            for (int col = 1; col <= metaData.getColumnCount(); col++) {
                // Get column name
                String colName = metaData.getColumnLabel(col).toLowerCase();
                // Get column value
                Object value = resultSet.getObject(col);
                // Every numeric column comes back as a Long, whatever JDBC type the driver
                // returned.
                row.put(colName, resolveType(value));

            }
            return row;
        }, query, args);
    }

    /**
     * Execute a read query using the provided SQL connection.
     *
     * @param connection The SQL connection to use.
     * @param convert    Converter of a single result row.
     * @param query      The SQL query to execute.
     * @param args       Query arguments to use if needed.
     * @return Results of the query as a List of converted rows.
     */
    public static <T> List<T> readQuery(
            Connection connection, ThrowingFunction<ResultSet, T, SQLException> convert, String query,
            Object... args) throws SQLException {
        // The statement and result set are closed even when convert throws. Rows are returned in
        // result-set order.
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            setStatementArguments(statement, args);
            try (ResultSet resultSet = statement.executeQuery()) {
                List<T> results = Lists.newArrayList();
                while (resultSet.next()) {
                    results.add(convert.apply(resultSet));
                }
                return results;
            }
        }
    }

    private static Object resolveType(Object value) {
        // longValue drops any fraction: a BigDecimal 12.7 becomes 12, and an Integer 5 becomes 5L.
        if (value instanceof Number number) {
            return number.longValue();
        }
        return value;
    }

    /**
     * Execute a sql script on the provided connection.
     *
     * @param connection The sql connections to use.
     * @param script     The sql script to execute.
     */
    public static void executeSqlScript(Connection connection, String script) throws IOException, SQLException {
        executeSqlScript(connection, new StringInputStream(script), null);
    }

    /**
     * Execute a sql script from a stream on the provided connection.
     *
     * @param connection The sql connections to execute the sql script.
     * @param stream     The InputStream with target sql script.
     * @param delimiter  The statement delimiter of the script.
     */
    public static void executeSqlScript(Connection connection,
                                        InputStream stream, String delimiter) throws IOException, SQLException {
        DbStatementUtils.executeSqlStream(connection, stream, delimiter);
    }

    /**
     * Execute db update with provided arguments using the provided SQL connection.
     *
     * @param connection The SQL connection to use.
     * @param sql        The SQL query to execute.
     * @param args       Query arguments to use if needed.
     */
    public static int executeUpdate(Connection connection, String sql, Object... args) throws SQLException {
        // Returns the affected row count, which callers use to tell whether a row existed.
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            setStatementArguments(statement, args);
            return statement.executeUpdate();
        }
    }

    /**
     * Execute db batch update with provided arguments using the provided SQL connection.
     *
     * @param connection The SQL connection to use.
     * @param sql        The SQL query to execute.
     * @param inputs     A list of input for the sql statement.
     * @param mapper     Mappers (extractors) of the needed sql arguments from one of the list inputs.
     *                   mappers order must suit the sql statement.
     */
    @SafeVarargs
    public static <T> void executeBatchUpdate(Connection connection, String sql, Collection<T> inputs,
                                              Function<T, ?>... mapper) throws SQLException {
        // Every input is added to a single batch and sent with one executeBatch. Mapper i fills
        // parameter i+1, so mapper order must match the placeholders.
        try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            for (T input : inputs) {
                setStatementArguments(preparedStatement, input, mapper);
                preparedStatement.addBatch();
            }
            preparedStatement.executeBatch();
        }
    }

    /**
     * One "?" per parameter, comma separated, e.g. "?, ?, ?" for three parameters.
     */
    public static String getParamsPlaceholders(Object[] params) {
        return String.join(", ", Collections.nCopies(params.length, "?"));
    }

    /**
     * Sets the arguments of the provided PreparedStatement according to the order given in the object arguments array.
     *
     * @param statement - The PreparedStatement to create out of the provided args array.
     * @param args      - The arguments to use when creating the PreparedStatement.
     */
    public static void setStatementArguments(PreparedStatement statement, Object... args) throws SQLException {
        for (int i = 0; i < args.length; i++) {
            // JDBC parameters are 1-based, so args[0] binds the first '?'.
            statement.setObject(i + 1, args[i]);
        }
    }

    /**
     * Sets the arguments of the provided PreparedStatement according to the order given in the object arguments array.
     *
     * @param statement - The PreparedStatement to create out of the provided args array.
     * @param input     - The input for the mapping functions.
     * @param args      - The arguments function to map the needed arguments from the input.
     */
    @SneakyThrows
    public static <T> void setStatementArguments(PreparedStatement statement, T input, Function<T, ?>... args) {
        // A SQLException from setObject is rethrown through @SneakyThrows without being declared.
        for (int i = 0; i < args.length; i++) {
            statement.setObject(i + 1, args[i].apply(input));
        }
    }

    /**
     * Reads a config row (data and modified columns) with the given select query.
     *
     * @return the found config with the given name, or empty if the query returned no row.
     */
    public static Optional<DbConfig> getConfigFromDB(Connection connection, String configKeySelect, String configName)
            throws SQLException {
        // Only the first row is read. configName comes from the argument, not from the row, and
        // the query must return 'data' and 'modified' columns.
        Optional<DbConfig> foundConfig = Optional.empty();

        try (PreparedStatement statement = connection.prepareStatement(configKeySelect);
             ResultSet resultSet = statement.executeQuery()) {
            if (resultSet.next()) {
                foundConfig = Optional.of(
                        DbConfig.builder()
                                .configName(configName)
                                .data(resultSet.getBytes("data"))
                                .modified(resultSet.getLong("modified"))
                                .build()
                );
            }
        }
        return foundConfig;
    }

    /**
     * A new YAML mapper is created on each call.
     */
    public static DbConfig accessConfigToDbConfig(MutableAccessConfiguration accessConfiguration) {
        return DbConfig.builder().configName(ACCESS_CONFIG_KEY_NAME)
                .data(new ModelMappingHelper().createYamlMapper().valueToByteArray(accessConfiguration))
                .modified(ClockUtils.epochMillis())
                .build();
    }

    public static MutableAccessConfiguration dbConfigToAccessConfig(DbConfig dbConfig) {
        return new ModelMappingHelper().createYamlMapper().readValue(dbConfig.getData(), AccessConfigurationImpl.class);
    }

    /**
     * Treated as new only when access_users exists and has zero rows. A query failure or an empty
     * result counts as an existing installation.
     */
    public static boolean isNewInstallation(Connection connection) {
        String query = "SELECT COUNT(*) FROM access_users";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                boolean isNew = resultSet.getInt(1) == 0;
                log.debug("Is new installation: {}", isNew);
                return isNew;
            }
        } catch (SQLException e) {
            log.debug("Failed to check if new installation", e);
        }
        log.debug("Not a new installation, migration continues.");
        return false;
    }
}
