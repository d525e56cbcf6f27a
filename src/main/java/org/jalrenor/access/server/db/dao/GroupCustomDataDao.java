/*
 * Reads and writes group properties in access_groups_custom_data, where each row holds a group ID,
 * a key and a value, with no flag columns; mapped entries always carry sensitive and cluster-local
 * as false. Most lookups go through a SqlDaoHelper bound to the table and to
 * getEntryFromResultSet, and their results are grouped or keyed by owner, by value or by the group
 * DN property. findGroupIdsByCustomData and findGrantedPermissionActionsByGroupIds build their SQL
 * by hand. The second splits the group IDs into batches of the factory's batch size and queries
 * batch by batch, narrowing the keys it still looks for after each batch.
 */
package org.jalrenor.access.server.db.dao;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.db.entity.DbCustomDataEntry;
import org.jalrenor.access.server.model.mapping.cache.GroupCachingRepo;
import org.jalrenor.access.server.db.util.AccessJdbcHelper;
import org.jalrenor.storage.SqlDaoHelper;
import org.jalrenor.storage.util.querybuilder.QueryWriter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@Slf4j
public class GroupCustomDataDao {

    private static final String GROUPS_CUSTOM_DATA_TABLE = "access_groups_custom_data";
    private static final String GROUP_ID_COLUMN = "group_id";

    private static final String PROP_KEY_COLUMN = "prop_key";

    private static final String PROP_VALUE_COLUMN = "prop_value";

    private final SqlDaoHelper<DbCustomDataEntry> daoHelper;
    private final AccessJdbcHelper jdbcHelper;

    /**
     * Read on each call of findGrantedPermissionActionsByGroupIds, so a changed size applies from
     * the next call.
     */
    private final Supplier<Integer> batchSize;

    @Autowired
    public GroupCustomDataDao(SqlDaoHelperFactory sqlDaoHelperFactory) {
        this.jdbcHelper = sqlDaoHelperFactory.getAccessJdbcHelper();
        this.daoHelper = sqlDaoHelperFactory.createSqlDaoHelper(GROUPS_CUSTOM_DATA_TABLE, this::getEntryFromResultSet);
        this.batchSize = sqlDaoHelperFactory.getBatchSize();
    }

    public Map<Long, List<DbCustomDataEntry>> getEntries(List<Long> groupsIds) throws SQLException {
        // Duplicate group IDs collapse in ImmutableSet.copyOf, and groups without rows are absent
        // from the result.
        return daoHelper.findByFieldWithPagination("*", GROUPS_CUSTOM_DATA_TABLE + " WHERE " + GROUP_ID_COLUMN, ImmutableSet.copyOf(groupsIds))
                .stream()
                .collect(Collectors.groupingBy(DbCustomDataEntry::getOwnerId));
    }

    public int createEntries(List<DbCustomDataEntry> entries) throws SQLException {
        // Three values per entry, matching the column order; this table has no columns for the
        // flags.
        return daoHelper.paginationCreate(GROUPS_CUSTOM_DATA_TABLE + " (" + GROUP_ID_COLUMN + ", " + PROP_KEY_COLUMN + ", " + PROP_VALUE_COLUMN + ")", 3,
                entry -> Stream.<Object>of(entry.getOwnerId(), entry.getPropKey(), entry.getPropValue()), entries.toArray(new DbCustomDataEntry[0]));
    }

    /**
     * Keys always match exactly. A null value requires prop_value IS NULL, whereas in
     * CustomDataDaoHelper a null value matches any value.
     */
    public List<Long> findGroupIdsByCustomData(Map<String, String> customData, boolean shouldMatchAll) throws SQLException {
        final List<String> params = Lists.newArrayList();
        final List<String> whereTerms = Lists.newArrayList();
        customData.forEach((key, value) -> {
            final StringBuilder where = new StringBuilder();
            where.append("(").append(PROP_KEY_COLUMN).append(" = ?");
            params.add(key);
            if (value != null) {
                where.append(" AND ").append(PROP_VALUE_COLUMN).append(" = ?");
                params.add(value);
            } else {
                where.append(" AND ").append(PROP_VALUE_COLUMN).append(" IS NULL");
            }
            where.append(")");
            whereTerms.add(where.toString());
        });
        // Match-all compares each group's count of matched rows with the number of requested
        // pairs. For {a=1, b=null}, a group with rows (a, 1) and (b, NULL) counts 2 and is
        // returned; a group with only (a, 1) counts 1 and is not.
        final String query = "SELECT " + GROUP_ID_COLUMN + " FROM " + GROUPS_CUSTOM_DATA_TABLE
                + " WHERE " + StringUtils.join(whereTerms, " OR ")
                + " GROUP BY " + GROUP_ID_COLUMN
                + (shouldMatchAll ? " HAVING COUNT(" + GROUP_ID_COLUMN + ") = " + customData.size() : "");

        List<Long> ownerIds = Lists.newArrayList();
        try (ResultSet resultSet = daoHelper.executeSelect(query, params.toArray())) {
            while (resultSet.next()) {
                long ownerId = resultSet.getLong(GROUP_ID_COLUMN);
                ownerIds.add(ownerId);
            }
        }
        return ownerIds;
    }

    public Set<String> findGrantedPermissionActionsByGroupIds(Collection<Long> groupIds, Collection<String> propKeys, boolean propValue) throws SQLException {

        // Holds the keys not yet found. The stream below removes each key the first time it is
        // seen and passes this shrinking set to later queries.
        final Set<String> searchByKeys = new HashSet<>(propKeys);

        int size = batchSize.get();
        // Example with keys {read, write}, 250 groups and batch size 100: the first batch queries
        // both keys. If read is found, the second batch asks only for write, and once write is
        // found the set is empty and the filter skips the third batch without a query. takeWhile
        // keeps a key only if remove succeeds. An empty key collection filters out every batch and
        // returns an empty set.
        return StreamSupport.stream(Iterables.partition(groupIds, size).spliterator(), false)
                .filter(partition -> !searchByKeys.isEmpty())
                .mapMulti((BiConsumer<List<Long>, Consumer<String>>) (groupIdsPartition, consumer) ->
                        collectPropKeys(groupIdsPartition, searchByKeys, propValue, consumer))
                .takeWhile(searchByKeys::remove)
                .collect(Collectors.toSet());
    }

    /**
     * SneakyThrows lets a SQLException escape the stream lambda unwrapped, so the caller receives
     * it as the SQLException its signature declares.
     */
    @SneakyThrows
    private void collectPropKeys(List<Long> groupIds, Collection<String> propKeys, boolean propValue, Consumer<String> consumer) {
        // Group IDs are deduplicated and written into the IN list as comma-separated numbers.
        String groupIdsCsv = groupIds.stream()
            .distinct()
            .map(String::valueOf)
            .collect(Collectors.joining(","));

        // Copied to a list before the query, so removals from the shared key set while results are
        // consumed do not change this batch's parameters. Each key gets one placeholder, in the
        // same order.
        List<String> distinctPropKeys = propKeys.stream()
            .distinct()
            .collect(Collectors.toList());
        // Prop keys are bound as query parameters
        String props = distinctPropKeys.stream()
            .map(prop -> "?")
            .collect(Collectors.joining(","));

        // propValue is written as the text true or false, so only rows whose prop_value holds that
        // exact string match.
        String where = GROUP_ID_COLUMN + " IN (" + groupIdsCsv + ") AND " +
                       PROP_KEY_COLUMN + " " +
                       "IN (" + props + ") AND " +
                       PROP_VALUE_COLUMN + " = '" + propValue + "'";

        QueryWriter queryWriter = new QueryWriter(jdbcHelper.getDbType())
                .select("DISTINCT " + PROP_KEY_COLUMN)
                .from(GROUPS_CUSTOM_DATA_TABLE)
                .where(where);
        // The query is built once for the log and again for execution.
        log.debug("Query: {}", queryWriter.build());
        try (ResultSet resultSet = jdbcHelper.executeSelect(queryWriter.build(), distinctPropKeys.toArray())) {
            while (resultSet.next()) {
                // Each key found is pushed to the consumer as rows are read, and SELECT DISTINCT
                // sends each key at most once per batch.
                consumer.accept(resultSet.getString(PROP_KEY_COLUMN));
            }
        }
    }

    /**
     * Maps each of the groups that has the property to the property's value.
     */
    public Map<Long, String> findCustomDataForIds(String propKey, List<Long> groupIds) throws SQLException {
        // Empty input returns at once instead of querying.
        if (groupIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // Rows without a value are dropped, so those groups are missing from the map. If a group
        // has several rows for the key, the first one read wins.
        return daoHelper.findByMultiColumnAndInClauseWithPagination("*", GROUPS_CUSTOM_DATA_TABLE,
                        List.of(PROP_KEY_COLUMN), List.of(propKey), GROUP_ID_COLUMN, ImmutableSet.copyOf(groupIds))
                .stream()
                .filter(entry -> entry.getPropValue() != null)
                .collect(Collectors.toMap(DbCustomDataEntry::getOwnerId, DbCustomDataEntry::getPropValue, (first, second) -> first));
    }

    /**
     * The entries of the property whose value is one of the given values, grouped by value.
     */
    public Map<String, List<DbCustomDataEntry>> findByValue(String propKey, List<String> values) throws SQLException {
        if (values.isEmpty()) {
            // An empty value list skips the query and returns an empty map.
            return Collections.emptyMap();
        }
        return daoHelper.findByMultiColumnAndInClauseWithPagination("*", GROUPS_CUSTOM_DATA_TABLE,
                        List.of(PROP_KEY_COLUMN), List.of(propKey), PROP_VALUE_COLUMN, ImmutableSet.copyOf(values))
                .stream()
                .collect(Collectors.groupingBy(DbCustomDataEntry::getPropValue));
    }

    /**
     * Maps the DN of every group that has one to the group's id.
     */
    public Map<String, Long> getAllGroupDnToIdMapping() throws SQLException {
        // Rows without a value are skipped, and when two groups share a DN, the first row read
        // keeps it.
        return daoHelper.findAllByProperty(PROP_KEY_COLUMN, GroupCachingRepo.GROUP_DN_CUSTOM_DATA_KEY).stream()
                .filter(entry -> entry.getPropValue() != null)
                .collect(Collectors.toMap(DbCustomDataEntry::getPropValue, DbCustomDataEntry::getOwnerId, (first, second) -> first));
    }

    public long deleteAllEntries() throws SQLException {
        // Empties the table for every group, returning the helper's count as a long.
        return daoHelper.deleteAll();
    }

    public int deleteEntries(long groupId) throws SQLException {
        // Removes every property of one group.
        return daoHelper.deleteByProperty(GROUP_ID_COLUMN, groupId);
    }

    /**
     * The table has no flag columns, so both flags are fixed to false.
     */
    @Nonnull
    private DbCustomDataEntry getEntryFromResultSet(ResultSet resultSet) throws SQLException {
        long ownerId = resultSet.getLong(GROUP_ID_COLUMN);
        String propKey = resultSet.getString(PROP_KEY_COLUMN);
        String propValue = resultSet.getString(PROP_VALUE_COLUMN);

        return DbCustomDataEntry.newCustomDataEntry(ownerId, propKey)
                .propValue(propValue)
                .sensitive(false)
                .clusterLocal(false)
                .build();
    }
}
