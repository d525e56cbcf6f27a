/*
 * Keeps owner-scoped key/value properties in a table whose name and owner-ID column are chosen by
 * the caller, so one implementation serves several owner types. Each row holds the owner ID, the
 * key, the value and two flags, sensitive and cluster-local. The flags are written as bytes
 * through DaoUtils.booleanAsByte and read back as booleans by getEntryFromResultSet. Inserts,
 * updates, lookups and deletes delegate to a SqlDaoHelper created in the constructor, while
 * findEntityIdsByCustomData assembles its own grouped query and runs it through the JDBC helper.
 * Table and column names are joined into SQL text, whereas keys, values and IDs are bound as
 * parameters.
 */
package org.jalrenor.access.server.db.dao;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.db.entity.DbCustomDataEntry;
import org.jalrenor.access.server.db.util.AccessJdbcHelper;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.storage.SqlDaoHelper;

/**
 * Helper for tables holding custom data entries keyed by an owner ID column.
 */
class CustomDataDaoHelper {

    /**
     * Needed only by findEntityIdsByCustomData, whose hand-built query bypasses the table helper.
     */
    private final AccessJdbcHelper jdbcHelper;
    private final SqlDaoHelper<DbCustomDataEntry> daoHelper;

    private final String tableName;
    /**
     * Written into every statement and read by getEntryFromResultSet when rows are mapped, so it
     * must name a real column of the table.
     */
    private final String ownerIdColumnName;

    private static final String PROP_KEY_COLUMN = "prop_key";
    private static final String PROP_VALUE_COLUMN = "prop_value";
    private static final String PROP_SENSITIVE_COLUMN = "prop_sensitive";
    private static final String PROP_CLUSTER_LOCAL_COLUMN = "prop_cluster_local";
    private static final String WHERE = " WHERE ";

    /**
     * Rejects a missing JDBC helper and a blank table or column name before creating the table
     * helper.
     */
    CustomDataDaoHelper(SqlDaoHelperFactory sqlDaoHelperFactory, String tableName, String ownerIdColumnName) {
        this.jdbcHelper = Objects.requireNonNull(sqlDaoHelperFactory.getAccessJdbcHelper(), "JDBC helper is required");
        this.tableName = ArgUtils.requireNonBlank(tableName, "table name is required");
        this.ownerIdColumnName = ArgUtils.requireNonBlank(ownerIdColumnName, "owner ID column name is required");
        this.daoHelper = sqlDaoHelperFactory.createSqlDaoHelper(tableName, this::getEntryFromResultSet);
    }

    int createEntries(DbCustomDataEntry... entries) throws SQLException {
        // Five values per entry, in the same order as the listed columns.
        return daoHelper.paginationCreate(tableName + " (" + ownerIdColumnName + ", " + PROP_KEY_COLUMN + ", " + PROP_VALUE_COLUMN + ", " + PROP_SENSITIVE_COLUMN + ", " + PROP_CLUSTER_LOCAL_COLUMN + ")", 5,
                entry -> Stream.<Object>of(entry.getOwnerId(), entry.getPropKey(), entry.getPropValue(), convertToByte(entry.isSensitive()), convertToByte(entry.isClusterLocal())), entries);
    }

    int createEntries(Collection<DbCustomDataEntry> entries) throws SQLException {
        return createEntries(entries.toArray(new DbCustomDataEntry[0]));
    }

    /**
     * Makes one update per entry, located by owner and key, that rewrites the value and both
     * flags; the result is the sum of the per-entry counts.
     */
    int updateEntries(Collection<DbCustomDataEntry> entries) throws SQLException {
        int sum = 0;
        for (DbCustomDataEntry entry : entries) {
            sum += daoHelper.updateByProperties(ImmutableList.of(ownerIdColumnName, PROP_KEY_COLUMN),
                    Stream.of(entry.getOwnerId(), entry.getPropKey()),
                    ImmutableList.of(PROP_VALUE_COLUMN, PROP_SENSITIVE_COLUMN, PROP_CLUSTER_LOCAL_COLUMN),
                    Stream.of(entry.getPropValue(), convertToByte(entry.isSensitive()), convertToByte(entry.isClusterLocal())));
        }
        return sum;
    }

    @Nonnull
    Map<Long, List<DbCustomDataEntry>> getEntries(List<Long> ownerIds) throws SQLException {
        // ImmutableSet.copyOf deduplicates the owner IDs and throws on null. Owners with no rows
        // are absent from the map rather than mapped to an empty list.
        return daoHelper.findByFieldWithPagination("*", tableName + WHERE + ownerIdColumnName, ImmutableSet.copyOf(ownerIds))
                .stream()
                .collect(Collectors.groupingBy(DbCustomDataEntry::getOwnerId));
    }

    /**
     * ownerId is matched against the configured owner column.
     */
    Optional<DbCustomDataEntry> getEntry(Long ownerId, String propKey) throws SQLException {
        // Returns an empty Optional when the owner has no row for the key.
        return daoHelper.findFirstByProperties(List.of(ownerIdColumnName, PROP_KEY_COLUMN), ownerId, propKey);
    }

    /**
     * Returns the IDs of owners whose rows match the given key/value pairs, each owner once
     * because of the GROUP BY. Without match-all, an owner that matches any one term qualifies.
     */
    @Nonnull
    List<Long> findEntityIdsByCustomData(Map<String, String> customData, boolean exactKeyMatch, boolean shouldMatchAll) throws SQLException {
        final List<String> params = Lists.newArrayList();
        final List<String> whereTerms = Lists.newArrayList();
        customData.forEach((key, value) -> {
            final StringBuilder where = new StringBuilder();
            // An exact key compares with =. Otherwise LIKE with a leading % matches any key ending
            // in the given text, so region also matches geo.region.
            if (exactKeyMatch) {
                where.append("(").append(PROP_KEY_COLUMN).append(" = ?");
                params.add(key);
            } else {
                where.append("(").append(PROP_KEY_COLUMN).append(" LIKE ?");
                params.add("%" + key);
            }
            // A null value adds no value condition, so the term matches the key with any value.
            if (value != null) {
                where.append(" AND ").append(PROP_VALUE_COLUMN).append(" = ?");
                params.add(value);
            }
            where.append(")");
            whereTerms.add(where.toString());
        });
        // The owner column is the one this helper was built for (user_id, environment_id...).
        // With match-all, every requested key must match one of the owner's rows; a loose key can
        // match several rows, so rows are not counted. The HAVING terms bind their values again.
        if (shouldMatchAll) {
            // Example: {a=1, b=null} gives the terms (prop_key = ? AND prop_value = ?) and
            // (prop_key = ?) with params [a, 1, b]. Match-all makes the params [a, 1, b, a, 1, b],
            // and the second half feeds the HAVING copies of the same terms in the same order.
            params.addAll(Lists.newArrayList(params));
        }
        final String query = "SELECT " + ownerIdColumnName + " FROM " + tableName
                + WHERE + StringUtils.join(whereTerms, " OR ")
                + " GROUP BY " + ownerIdColumnName
                + (shouldMatchAll ? " HAVING " + whereTerms.stream().map(term -> "COUNT(CASE WHEN " + term + " THEN 1 END) > 0").collect(Collectors.joining(" AND ")) : "");

        List<Long> ownerIds = Lists.newArrayList();
        // The result set is closed by try-with-resources; IDs come back in the order the database
        // returns the groups.
        try (ResultSet resultSet = jdbcHelper.executeSelect(query, params.toArray())) {
            while (resultSet.next()) {
                ownerIds.add(resultSet.getLong(ownerIdColumnName));
            }
        }
        return ownerIds;
    }

    int deleteEntries(long ownerId) throws SQLException {
        // Removes all of one owner's properties.
        return daoHelper.deleteByProperty(ownerIdColumnName, ownerId);
    }

    int deleteAllEntries() throws SQLException {
        // Removes the rows of every owner in the table.
        return daoHelper.deleteAll();
    }

    @Nonnull
    private DbCustomDataEntry getEntryFromResultSet(ResultSet resultSet) throws SQLException {
        // The owner ID is read from the configured column, so one mapper fits every table this
        // helper is built for.
        long ownerId = resultSet.getLong(ownerIdColumnName);
        String propKey = resultSet.getString(PROP_KEY_COLUMN);
        String propValue = resultSet.getString(PROP_VALUE_COLUMN);
        boolean propSensitive = resultSet.getBoolean(PROP_SENSITIVE_COLUMN);
        boolean propClusterLocal = resultSet.getBoolean(PROP_CLUSTER_LOCAL_COLUMN);

        return DbCustomDataEntry.newCustomDataEntry(ownerId, propKey)
                .propValue(propValue)
                .sensitive(propSensitive)
                .clusterLocal(propClusterLocal)
                .build();
    }
    
    int paginationDelete(long ownerId, List<String> propKeysToDelete) throws SQLException{
        // The decorator binds ownerId ahead of each page of keys, so every page's delete stays
        // limited to that owner.
        Function<Object[], Object[]> paramsDecorator = SqlDaoHelper.buildDecorator(ownerId);
        // The 1 means each key contributes one value, which Stream::of wraps. The prefix ends with
        // the key column, leaving the key condition to the helper.
        return daoHelper.paginationDelete(tableName + WHERE + ownerIdColumnName + " = ? AND " + PROP_KEY_COLUMN + " ", 1,
                Stream::of, paramsDecorator ,propKeysToDelete.toArray());
    }

    private byte convertToByte(boolean sensitive) {
        return org.jalrenor.storage.util.DaoUtils.booleanAsByte(sensitive);
    }

    int deleteEntryForAll(String propKey) throws SQLException {
        // Removes this key from every owner across the whole table.
        return daoHelper.deleteByProperty(PROP_KEY_COLUMN, propKey);
    }
}
