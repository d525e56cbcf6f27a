/*
 * Reads and writes rows of the access_project_resources table through one SqlDaoHelper, which the
 * constructor builds from the table name and a mapper that turns result rows into
 * DbProjectResource records. Single-row calls pass a column name and a value to the helper, and
 * list calls go through its pagination methods. The bulk flag and timestamp updates build their
 * own UPDATE statements and split id lists into chunks sized by the factory's batch-size supplier.
 * Boolean fields are written through DaoUtils.booleanAsByte, and the only state kept is the helper
 * and the supplier.
 */
package org.jalrenor.access.server.db.dao;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import jakarta.annotation.Nonnull;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.db.entity.DbProjectResource;
import org.jalrenor.access.server.service.db.mappers.ProjectV2ResourcesMapper;
import org.jalrenor.storage.SqlDaoHelper;
import org.jalrenor.storage.util.DaoUtils;
import org.springframework.stereotype.Repository;

/**
 * Dao class to handle access project resource table.
 *
 */
@Repository
public class ProjectResourcesDao {
    private static final String PROJECTS_RESOURCES_TABLE = "access_project_resources";
    private static final String ID_COLUMN = "id";
    private static final String PROJECT_ID = "project_id";
    private static final String NAME_COLUMN = "name";
    private static final String TYPE_COLUMN = "type";
    private static final String ALL_COLUMNS = "id, type, name, project_id, auto_share, read_only_share, created, modified";

    /**
     * Every method uses this helper; it is bound to access_project_resources and maps each result
     * row with ProjectV2ResourcesMapper.toDbProjectResources.
     */
    private final SqlDaoHelper<DbProjectResource> sqlDaoHelper;

    /**
     * get() is called on each batching call, so the chunk size is whatever the factory supplies at
     * that moment; Guava's Lists.partition rejects a size of zero or less.
     */
    private final Supplier<Integer> batchSize;

    public ProjectResourcesDao(SqlDaoHelperFactory sqlDaoHelperFactory, ProjectV2ResourcesMapper projectV2ResourcesMapper) {
        this.sqlDaoHelper = sqlDaoHelperFactory.createSqlDaoHelper(PROJECTS_RESOURCES_TABLE, projectV2ResourcesMapper::toDbProjectResources);
        this.batchSize = sqlDaoHelperFactory.getBatchSize();
    }

    public int createProjectResource(DbProjectResource projectResource) throws SQLException {
        return sqlDaoHelper.create(projectResource);
    }

    @Nonnull
    public Optional<DbProjectResource> findProjectResourceByNameAndType(ResourceType resourceType, String projectResourceName) throws SQLException {
        // Columns and values pair by position, so type is matched against resourceType.getKey()
        // and name against projectResourceName; only the first matching row comes back.
        return sqlDaoHelper.findFirstByProperties(List.of(TYPE_COLUMN, NAME_COLUMN), resourceType.getKey(), projectResourceName);
    }

    public int updateProjectResources(@Nonnull DbProjectResource projectResources) throws SQLException {
        // The row is located by its id, so the record's id must already be set; the record
        // supplies both the key and the new values.
        return sqlDaoHelper.update(ID_COLUMN, projectResources.id(), projectResources);
    }

    public int deleteProjectResourcesByName(String projectResourceName) throws SQLException {
        // Matches on name alone, so rows of every type and project that carry this name are
        // removed together.
        return sqlDaoHelper.deleteByProperty(NAME_COLUMN, projectResourceName);
    }

    public int deleteAllProjectResources(Long projectID) throws SQLException {
        return sqlDaoHelper.deleteByProperty(PROJECT_ID, projectID);
    }

    public List<DbProjectResource> getAllProjectResources() throws SQLException {
        return sqlDaoHelper.getAll();
    }

    public int createProjectResources(List<DbProjectResource> dbProjectResources) throws SQLException {
        // The 8 is the number of columns in ALL_COLUMNS, and the lambda emits exactly eight values
        // in the same order (id, type, name, project_id, auto_share, read_only_share, created,
        // modified). Adding a column means changing the string, the count and the lambda together.
        // The list must be non-null because toArray is called on it.
        return sqlDaoHelper.paginationCreate("access_project_resources (" + ALL_COLUMNS + ") ",
                8,
                dbProjectResource -> Stream.of(
                    dbProjectResource.id(),
                    dbProjectResource.type(),
                    dbProjectResource.name(),
                    dbProjectResource.projectId(),
                    DaoUtils.booleanAsByte(dbProjectResource.autoShare()),
                    DaoUtils.booleanAsByte(dbProjectResource.readOnlyShare()),
                    dbProjectResource.created(),
                    dbProjectResource.modified()),
                dbProjectResources.toArray(DbProjectResource[]::new));
    }

    public List<DbProjectResource> findByNamesAndType(ResourceType resourceType, List<String> names) throws SQLException {
        // The type filter uses the key from ResourceType and the names form the IN list; copying
        // into an ImmutableSet drops duplicate names and throws on a null element.
        return sqlDaoHelper.findByMultiColumnAndInClauseWithPagination("*", "access_project_resources",
                List.of(TYPE_COLUMN), List.of(resourceType.getKey()), NAME_COLUMN, ImmutableSet.copyOf(names));
    }

    public List<DbProjectResource> findByNamesTypeAndProjectId(String resourceType, List<String> names, long projectId) throws SQLException {
        // Unlike findByNamesAndType, the type is taken as the raw stored string; type pairs with
        // resourceType and project_id with projectId by position.
        return sqlDaoHelper.findByMultiColumnAndInClauseWithPagination("*", "access_project_resources",
                List.of(TYPE_COLUMN, PROJECT_ID), List.of(resourceType, projectId), NAME_COLUMN, ImmutableSet.copyOf(names));
    }

    public int deleteByResourceIds(List<Long> resourceIds) throws SQLException {
        // Ids go through Function.identity(), so each Long is bound unchanged while the helper
        // pages through the array.
        return sqlDaoHelper.paginationDelete(ID_COLUMN, List.of(), Function.identity(), resourceIds.toArray());
    }

    public List<DbProjectResource> getAllAutoShareResource() throws SQLException {
        // Selects rows whose auto_share column equals 1.
        return sqlDaoHelper.findAllByProperty(
            "auto_share",
            1
        );
    }

    public List<DbProjectResource> findByResourceIds(List<Long> ids) throws SQLException {
        // The column name rides at the end of the table text ("... WHERE id") and is followed by
        // the id set; ImmutableSet.copyOf collapses duplicate ids.
        return sqlDaoHelper.findByFieldWithPagination("*", "access_project_resources WHERE id", ImmutableSet.copyOf(ids));
    }

    public List<DbProjectResource> findByResourceIdsAndType(List<Long> ids, String resourceType) throws SQLException {
        return sqlDaoHelper.findByMultiColumnAndInClauseWithPagination("*", "access_project_resources",
                List.of(TYPE_COLUMN), List.of(resourceType), ID_COLUMN, ImmutableSet.copyOf(ids));
    }

    public List<DbProjectResource> findByResourceIdsWithExcludeTypeList(List<Long> ids, Set<String> excludeTypes) throws SQLException {
        // A null or empty id list returns an empty list without touching the database.
        if (ids == null || ids.isEmpty()) {
            return List.of();
        }
        List<DbProjectResource> resourcesByIds =
                sqlDaoHelper.findByFieldWithPagination("*", "access_project_resources WHERE id", ImmutableSet.copyOf(ids));
        // With no types to exclude, the fetched rows are returned unchanged.
        if (excludeTypes == null || excludeTypes.isEmpty()) {
            return resourcesByIds;
        }
        // Exclusion happens in memory after loading, so excluded rows are still read. For example,
        // ids [1,2] with types "A" and "B" and excludeTypes {"B"} yield only row 1.
        return resourcesByIds.stream().filter(resource -> !excludeTypes.contains(resource.type())).collect(Collectors.toList());
    }

    public int updateProjectResources(List<DbProjectResource> dbProjectResources) throws SQLException {
        // Issues one update per element in list order and sums the counts, so three rows that each
        // match give 3. An SQLException stops the loop, and later elements are not attempted.
        int res = 0;
        for (DbProjectResource dbProjectResource : dbProjectResources) {
            res += updateProjectResources(dbProjectResource);
        }
        return res;
    }

    public void deleteAll() throws SQLException {
        sqlDaoHelper.deleteAll();
    }

    public List<DbProjectResource> findByProjectId(Long projectId) throws SQLException {
        return sqlDaoHelper.findAllByProperty(PROJECT_ID, projectId);
    }

    public void updateReadOnlyShare(List<Long> ids, boolean isReadOnly, long timestamp) throws SQLException {
        // Runs one UPDATE per id, setting read_only_share and modified; an empty list makes no
        // calls. Values are bound in placeholder order: flag, timestamp, id.
        for (long id : ids) {
            sqlDaoHelper.executeUpdate(
                "UPDATE access_project_resources SET read_only_share = ?, modified = ? WHERE id = ?",
                DaoUtils.booleanAsByte(isReadOnly), timestamp, id
            );
        }
    }

    public void updateAutoShare(Map<Long, Boolean> updateAutoShare, long timestamp) throws SQLException {
        // Null or empty input is a no-op.
        if (updateAutoShare == null || updateAutoShare.isEmpty()) {
            return;
        }

        // Inverts the map into flag -> ids so that ids sharing a flag go into one statement. For
        // example, {5:true, 6:false, 7:true} becomes true->[5,7] and false->[6], with list order
        // following the map's iteration order.
        Map<Boolean, List<Long>> grouped = updateAutoShare.entrySet()
                .stream()
                .collect(Collectors.groupingBy(
                        Map.Entry::getValue,
                        Collectors.mapping(Map.Entry::getKey, Collectors.toList())
                ));

        // getOrDefault covers a flag that no entry used; the batch method then returns at once on
        // the empty list.
        updateAutoShareBatch(grouped.getOrDefault(true, List.of()), true, timestamp);
        updateAutoShareBatch(grouped.getOrDefault(false, List.of()), false, timestamp);
    }

    private void updateAutoShareBatch(List<Long> ids, boolean autoShare, long timestamp) throws SQLException {
        // Returning early keeps Lists.partition and the IN clause away from an empty list.
        if (ids.isEmpty()) {
            return;
        }

        // Each chunk gets its own statement with one ? per id. With batch size 2 and ids [5,7,9],
        // this runs IN (?,?) for [5,7] and then IN (?) for [9].
        for (List<Long> batch : Lists.partition(ids, batchSize.get())) {
            String placeholders = batch.stream()
                    .map(id -> "?")
                    .collect(Collectors.joining(","));

            String sql =
                    "UPDATE access_project_resources " +
                            "SET auto_share = ?, modified = ? " +
                            "WHERE id IN (" + placeholders + ")";

            // The parameter order must mirror the SQL: auto_share first, modified second, then the
            // ids in chunk order.
            List<Object> params = new ArrayList<>();
            params.add(DaoUtils.booleanAsByte(autoShare));
            params.add(timestamp);
            params.addAll(batch);

            sqlDaoHelper.executeUpdate(sql, params.toArray());
        }
    }

    public void updateModifiedTimestamp(List<Long> ids, long timestamp) throws SQLException {
        // Null or empty input is a no-op.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        // Uses the same chunking as updateAutoShareBatch, with one statement per chunk.
        List<List<Long>> batches = Lists.partition(ids, batchSize.get());

        for (List<Long> batch : batches) {
            String placeholders = batch.stream()
                    .map(id -> "?")
                    .collect(Collectors.joining(","));

            String sql =
                    "UPDATE access_project_resources " +
                            "SET modified = ? " +
                            "WHERE id IN (" + placeholders + ")";

            List<Object> params = new ArrayList<>();
            // The timestamp fills SET modified = ? and comes before the ids of the IN list.
            params.add(timestamp);
            params.addAll(batch);

            sqlDaoHelper.executeUpdate(sql, params.toArray());
        }
    }


    public List<DbProjectResource> findResourcesByNames(Set<String> resourceNames) throws SQLException {
        // The set is passed straight to the helper, with no null or empty check here.
        return sqlDaoHelper.findByFieldWithPagination("*", "access_project_resources WHERE name", resourceNames);
    }

    public List<DbProjectResource> findByProjectIdAndType(Long projectId, String resourceType) throws SQLException {
        // The table text ends with "WHERE " for the conditions; project_id pairs with projectId
        // and type with resourceType by position.
        return sqlDaoHelper.findByMultiColumnQueryWithPagination("*",
                "access_project_resources WHERE ",
                List.of(PROJECT_ID, TYPE_COLUMN),
                List.of(projectId, resourceType));
    }

    public List<DbProjectResource> findByProjectIds(Collection<Long> projectIds) throws SQLException {
        // A null or empty collection returns an empty list without a query; duplicate ids are
        // collapsed by ImmutableSet.copyOf.
        if (projectIds == null || projectIds.isEmpty()) {
            return List.of();
        }
        return sqlDaoHelper.findByFieldWithPagination("*", "access_project_resources WHERE project_id", ImmutableSet.copyOf(projectIds));
    }
}
