/*
 * Manages the access_project_shared_resources link table, whose rows pair a resource_id with a
 * project_id, through a SqlDaoHelper that maps rows with the private getFromResultSet. Lookups and
 * deletes filter on either column or on both, and the bulk paths hand id arrays to the helper's
 * pagination methods. The existence check builds its query with QueryWriter for the database type
 * that AccessJdbcHelper reports.
 */
package org.jalrenor.access.server.db.dao;

import com.google.common.collect.ImmutableSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.server.db.entity.DbProjectSharedResource;
import org.jalrenor.access.server.db.util.AccessJdbcHelper;
import org.jalrenor.storage.SqlDaoHelper;
import org.jalrenor.storage.util.querybuilder.QueryWriter;
import org.springframework.stereotype.Repository;

/**
 * Dao class to handle access project shared resource table.
 *
 */
@Repository
public class ProjectSharedResourcesDao {
    private static final String SHARED_RESOURCE_TABLE = "access_project_shared_resources";
    private static final String RESOURCE_ID_COLUMN = "resource_id";
    private static final String PROJECT_ID_COLUMN = "project_id";
    private static final String ALL_COLUMNS = RESOURCE_ID_COLUMN + ", " + PROJECT_ID_COLUMN;

    private final SqlDaoHelper<DbProjectSharedResource> sqlDaoHelper;
    private final AccessJdbcHelper jdbcHelper;

    public ProjectSharedResourcesDao(SqlDaoHelperFactory sqlDaoHelperFactory,
                                     AccessJdbcHelper jdbcHelper) {
        // this::getFromResultSet is the row mapper, so every read from this DAO yields records
        // holding only the two id columns.
        this.sqlDaoHelper = sqlDaoHelperFactory.createSqlDaoHelper(SHARED_RESOURCE_TABLE, this::getFromResultSet);
        this.jdbcHelper = jdbcHelper;
    }

    public int create(List<DbProjectSharedResource> dbProjectSharedResource) throws SQLException {
        // The 2 matches the two names in ALL_COLUMNS and the two values the lambda emits, resource
        // id first, then project id.
        return sqlDaoHelper.paginationCreate(SHARED_RESOURCE_TABLE + " (" + ALL_COLUMNS + ")",
                2,
                res -> Stream.of(res.resourceId(), res.projectId()),
                dbProjectSharedResource.toArray(DbProjectSharedResource[]::new)
        );
    }

    public List<DbProjectSharedResource> findByProjectId(Long projectId) throws SQLException {
        return sqlDaoHelper.findAllByProperty(PROJECT_ID_COLUMN, projectId);
    }

    public List<DbProjectSharedResource> findByResourceId(Long resourceId) throws SQLException {
        return sqlDaoHelper.findAllByProperty(RESOURCE_ID_COLUMN, resourceId);
    }

    public List<DbProjectSharedResource> findByResourceIds(List<Long> ids) throws SQLException {
        // ImmutableSet.copyOf collapses duplicate ids before they reach the paged lookup.
        return sqlDaoHelper.findByFieldWithPagination("*", SHARED_RESOURCE_TABLE + " WHERE " + RESOURCE_ID_COLUMN, ImmutableSet.copyOf(ids));
    }

    public List<DbProjectSharedResource> findByProjectIds(Collection<Long> projectIds) throws SQLException {
        // An empty collection returns without a query; null is not checked and fails at isEmpty.
        if (projectIds.isEmpty()) {
            return List.of();
        }
        return sqlDaoHelper.findByFieldWithPagination("*", SHARED_RESOURCE_TABLE + " WHERE " + PROJECT_ID_COLUMN, ImmutableSet.copyOf(projectIds));
    }

    public int deleteByResourceId(Long resourceId) throws SQLException {
        return sqlDaoHelper.deleteByProperty(RESOURCE_ID_COLUMN, resourceId);
    }

    public int deleteByResourceIds(List<Long> resourceIds) throws SQLException {
        return sqlDaoHelper.paginationDelete(RESOURCE_ID_COLUMN, List.of(), Function.identity(), resourceIds.toArray());
    }

    public int deleteByProjectId(Long projectId) throws SQLException {
        return sqlDaoHelper.deleteByProperty(PROJECT_ID_COLUMN, projectId);
    }

    public int deleteByResourceIdAndProjectId(long id, Long projectIdByKey) throws SQLException {
        // Both conditions must match, so only the one resource-project pairing is removed.
        return sqlDaoHelper.deleteByProperties(List.of(Pair.of(RESOURCE_ID_COLUMN, id), Pair.of(PROJECT_ID_COLUMN, projectIdByKey)));
    }

    public int deleteByResourceIdsAndProjectId(List<Long> resIds, Long projectId) throws SQLException {
        // The prefix fixes project_id with one placeholder and leaves resource_id open for the
        // paged id list. projectId is unboxed with longValue() before the call, so a null
        // projectId throws before any query runs.
        return sqlDaoHelper.paginationDelete(SHARED_RESOURCE_TABLE + " WHERE " + PROJECT_ID_COLUMN + " = ? AND " + RESOURCE_ID_COLUMN + " ",
                1 , Stream::of, SqlDaoHelper.buildDecorator(projectId.longValue()), resIds.toArray());
    }

    public boolean isResourceSharedWithProject(long resourceId, long targetProjectId) throws SQLException {
        // Only presence matters, hence limit(1). The placeholders are filled from params in the
        // order resourceId, then targetProjectId.
        QueryWriter queryWriter = new QueryWriter(jdbcHelper.getDbType())
                .select("*")
                .from(SHARED_RESOURCE_TABLE)
                .where(RESOURCE_ID_COLUMN + " = ? AND " + PROJECT_ID_COLUMN + " = ?")
                .limit(1L);
        List<Object> params = new ArrayList<>();
        params.add(resourceId);
        params.add(targetProjectId);

        return sqlDaoHelper.findFirstByQuery(queryWriter.build(), params.toArray()).isPresent();
    }

    private DbProjectSharedResource getFromResultSet(ResultSet resultSet) throws SQLException {
        return DbProjectSharedResource.builder()
                .resourceId(resultSet.getLong(RESOURCE_ID_COLUMN))
                .projectId(resultSet.getLong(PROJECT_ID_COLUMN)).build();
    }

    public void deleteAll() throws SQLException {
        // Removes every row of the table.
        sqlDaoHelper.deleteAll();
    }

}
