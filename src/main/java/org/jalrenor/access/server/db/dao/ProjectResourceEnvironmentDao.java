/*
 * Keeps the access_project_resource_environments table, which pairs resource ids with environment
 * ids, and offers create, lookup and delete by either side. Rows map through
 * ProjectV2ResourcesMapper. List operations use the helper's paginated insert, IN lookup and
 * delete. validateNoPrivateResources builds its own query with a QueryWriter for the database type
 * taken from the factory's AccessJdbcHelper, and conditionalWhereWriter supplies its WHERE clause.
 */
package org.jalrenor.access.server.db.dao;

import com.google.common.collect.ImmutableSet;

import jakarta.annotation.Nonnull;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jalrenor.access.server.db.entity.DbProjectResourceEnvironment;
import org.jalrenor.access.server.db.util.AccessJdbcHelper;
import org.jalrenor.access.server.service.db.mappers.ProjectV2ResourcesMapper;
import org.jalrenor.storage.SqlDaoHelper;
import org.jalrenor.storage.util.querybuilder.QueryWriter;
import org.springframework.stereotype.Repository;

@Repository
public class ProjectResourceEnvironmentDao {

    private static final String PROJECTS_RESOURCE_ENVIRONMENTS_TABLE = "access_project_resource_environments";
    private static final String ENVIRONMENT_ID = "environment_id";
    private static final String RESOURCE_ID = "resource_id";
    private static final String ALL_COLUMNS = RESOURCE_ID + ", " + ENVIRONMENT_ID;
    private final SqlDaoHelper<DbProjectResourceEnvironment> sqlDaoHelper;
    private final AccessJdbcHelper jdbcHelper;

    public ProjectResourceEnvironmentDao(SqlDaoHelperFactory sqlDaoHelperFactory, ProjectV2ResourcesMapper mapper) {
        jdbcHelper = sqlDaoHelperFactory.getAccessJdbcHelper();
        sqlDaoHelper = sqlDaoHelperFactory.createSqlDaoHelper(PROJECTS_RESOURCE_ENVIRONMENTS_TABLE, mapper::toDbProjectResourceEnvironment);
    }

    public int createProjectResourceEnvironments(DbProjectResourceEnvironment projectResourceEnvironment) throws SQLException {
        // Single-row insert through the helper's entity create, while the list overload below
        // writes the two columns explicitly.
        return sqlDaoHelper.create(projectResourceEnvironment);
    }

    public int createProjectResourceEnvironments(List<DbProjectResourceEnvironment> projectResourceEnvironments) throws SQLException {
        // The values for each row follow ALL_COLUMNS, resource id then environment id, and 2 is
        // the count of values each row contributes.
        return sqlDaoHelper.paginationCreate(
                PROJECTS_RESOURCE_ENVIRONMENTS_TABLE + "( " + ALL_COLUMNS + ") ",
                2,
                resourceEnvironment -> Stream.of(resourceEnvironment.resourceId(), resourceEnvironment.environmentId()),
                projectResourceEnvironments.toArray(DbProjectResourceEnvironment[]::new)
        );
    }

    @Nonnull
    public Optional<DbProjectResourceEnvironment> findProjectResourceEnvironmentByResourceId(Long id) throws SQLException {
        // Returns at most one row, even if the resource is linked to several environments.
        return sqlDaoHelper.findFirstByProperty(RESOURCE_ID, id);
    }

    @Nonnull
    public List<DbProjectResourceEnvironment> findByResourceIds(List<Long> ids) throws SQLException {
        // ids must be non-null and hold no null element, since ImmutableSet.copyOf throws on
        // either. Duplicates are collapsed before the lookup.
        return sqlDaoHelper.findByFieldWithPagination("*", PROJECTS_RESOURCE_ENVIRONMENTS_TABLE + " WHERE " + RESOURCE_ID,
                ImmutableSet.copyOf(ids));
    }

    @Nonnull
    public List<DbProjectResourceEnvironment> findByEnvIds(List<Long> ids) throws SQLException {
        // Takes the same path as findByResourceIds, keyed on environment_id instead, with the same
        // non-null requirement.
        return sqlDaoHelper.findByFieldWithPagination("*", PROJECTS_RESOURCE_ENVIRONMENTS_TABLE + " WHERE " + ENVIRONMENT_ID,
                ImmutableSet.copyOf(ids));
    }

    @Nonnull
    public List<DbProjectResourceEnvironment> findProjectResourceEnvironmentByEnvironmentId(Long id) throws SQLException {
        return sqlDaoHelper.findAllByProperty(ENVIRONMENT_ID, id);
    }

    public int deleteAllProjectResourceEnvironmentByEnvId(Long environmentId) throws SQLException {
        return sqlDaoHelper.deleteByProperty(ENVIRONMENT_ID, environmentId);
    }

    public int deleteByResourceIds(List<Long> resourceIds) throws SQLException {
        // Removes every row whose resource_id is among resourceIds, whatever its environment, and
        // returns the helper's count.
        return sqlDaoHelper.paginationDelete(RESOURCE_ID, List.of(), Function.identity(), resourceIds.toArray());
    }

    public void deleteAll() throws SQLException {
        sqlDaoHelper.deleteAll();
    }

    public boolean validateNoPrivateResources(Long environmentId, Set<Long> defaultResourceIds) throws SQLException {
        // Returns true when the environment has no linked resource outside defaultResourceIds. A
        // limit of 1 is enough because only emptiness is checked. For environment 5 and defaults
        // {10, 11}, a row for resource 12 makes the result false, while rows for 10 and 11 alone
        // keep it true.
        QueryWriter queryWriter = new QueryWriter(jdbcHelper.getDbType())
                .select("*")
                .from(PROJECTS_RESOURCE_ENVIRONMENTS_TABLE)
                .where(conditionalWhereWriter(defaultResourceIds))
                .limit(1L);

        // Parameters follow placeholder order, with the environment id first and then every
        // default id for the NOT IN list. Their count therefore matches the ? marks that
        // conditionalWhereWriter emits.
        List<Object> params = new ArrayList<>();
        params.add(environmentId);
        params.addAll(defaultResourceIds);
        return sqlDaoHelper.findAllByQuery(queryWriter.build(), params).isEmpty();
    }

    // Matches the environment, excluding the given resources when there are any
    private String conditionalWhereWriter(Set<Long> defaultResourceIds) {
        // The list is built even for an empty set, giving "()", but it is appended only when there
        // are ids, since an empty NOT IN list is not valid SQL. With an empty set, any row for the
        // environment makes the check fail. Two ids give environment_id = ? AND resource_id NOT IN
        // (?,?).
        String inPart = defaultResourceIds.stream()
                .map(resourceId -> "?")
                .collect(Collectors.joining(",", "(", ")"));
        StringBuilder sb = new StringBuilder();
        sb.append(ENVIRONMENT_ID + " = ?");
        if (!defaultResourceIds.isEmpty()) {
            sb.append(" AND " + RESOURCE_ID + " NOT IN ").append(inPart);
        }
        return sb.toString();
    }
}
