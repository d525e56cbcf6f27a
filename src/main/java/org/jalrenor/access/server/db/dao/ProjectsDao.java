/*
 * Reads and writes rows of the access_projects table through a table-bound SqlDaoHelper that maps
 * each row with ProjectV2Mapper. Most methods hand one column name and value straight to that
 * helper. Bulk lookups first copy their input into an ImmutableSet, so duplicate ids or keys are
 * queried once and a null element throws. The paged listing builds its WHERE text and its
 * parameter list together so placeholders and values stay in step, then adds key ordering, a limit
 * and a key cursor only when sorting by key.
 */
package org.jalrenor.access.server.db.dao;

import com.google.common.collect.ImmutableSet;

import jakarta.annotation.Nonnull;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.db.entity.DbProject;
import org.jalrenor.access.server.db.util.AccessJdbcHelper;
import org.jalrenor.access.server.service.db.mappers.ProjectV2Mapper;
import org.jalrenor.access.server.service.projects.ProjectRequestSortField;
import org.jalrenor.access.server.service.projects.UserContextProjectsRequestModel;
import org.jalrenor.storage.SqlDaoHelper;
import org.jalrenor.storage.util.DaoUtils;
import org.jalrenor.storage.util.querybuilder.QueryWriter;
import org.springframework.stereotype.Repository;

@Repository
public class ProjectsDao {

    private static final String TABLE_NAME = "access_projects";
    private static final String ID_COLUMN = "id";
    private static final String KEY_COLUMN = "project_key";
    private static final String NAME_COLUMN = "name";
    /**
     * The order here must match the order of values yielded per project in create(List); it is
     * also the select list for findAllByKeys, findByIds and the paged query.
     */
    private static final String ALL_COLUMNS = "id, project_key, name, description, created, modified, storage_bytes, storage_soft_limit, storage_email_notification, predefined";
    private final SqlDaoHelper<DbProject> sqlDaoHelper;
    private final AccessJdbcHelper jdbcHelper;

    public ProjectsDao(SqlDaoHelperFactory sqlDaoHelperFactory, ProjectV2Mapper mapper) {

        this.sqlDaoHelper = sqlDaoHelperFactory.createSqlDaoHelper(TABLE_NAME, mapper::toDbProject);
        // Kept only for its database type, which the paged query passes to QueryWriter.
        this.jdbcHelper = sqlDaoHelperFactory.getAccessJdbcHelper();
    }

    /**
     * Create project entry in access_projects table
     *
     * @param project Project to create
     */
    public int create(DbProject project) throws SQLException {
        return sqlDaoHelper.create(project);
    }

    public void create(List<DbProject> dbProjects) throws SQLException {
        // Each project yields ten values in ALL_COLUMNS order, matching the 10 passed here; a null
        // storageSoftLimit or predefined is written as false, while a null
        // storageEmailNotification stays NULL.
        sqlDaoHelper.paginationCreate(String.format("%s (%s)", TABLE_NAME, ALL_COLUMNS),
                10,
                project -> Stream.of(
                        project.id(),
                        project.projectKey(),
                        project.name(),
                        project.description(),
                        project.created(),
                        project.modified(),
                        project.storageBytes(),
                        DaoUtils.booleanAsByte(Optional.ofNullable(project.storageSoftLimit()).orElse(false)),
                        project.storageEmailNotification() != null ? DaoUtils.booleanAsByte(project.storageEmailNotification()) : null,
                        DaoUtils.booleanAsByte(Optional.ofNullable(project.predefined()).orElse(false))
                ), dbProjects.toArray(DbProject[]::new));
    }

    @Nonnull
    public Optional<DbProject> findByName(String projectName) throws SQLException {
        return sqlDaoHelper.findFirstByProperty(NAME_COLUMN, projectName);
    }

    /**
     * Gets a project from Db by its id.
     *
     * @return Optional of DbProject, empty if not found
     */
    @Nonnull
    public Optional<DbProject> findById(Long projectId) throws SQLException {
        return sqlDaoHelper.findFirstByProperty(ID_COLUMN, projectId);
    }

    /**
     * Find all projects with the given ids from DB.
     *
     * @return List of DbProject or empty List
     */
    @Nonnull
    public List<DbProject> findAllById(Collection<Long> projectIds) throws SQLException {
        // Unlike findByIds this selects with * rather than ALL_COLUMNS; the fragment stops at the
        // id column, and the helper completes the condition with the id set.
        return sqlDaoHelper.findByFieldWithPagination("*", TABLE_NAME + " WHERE " + ID_COLUMN, ImmutableSet.copyOf(projectIds));
    }

    public List<DbProject> findAllByKeys(Set<String> projectKeys) throws SQLException {
        return sqlDaoHelper.findByFieldWithPagination(ALL_COLUMNS, TABLE_NAME + " WHERE " + KEY_COLUMN, ImmutableSet.copyOf(projectKeys));
    }

    /**
     * Gets a project from Db by its key.
     *
     * @return Optional of DbProject, empty if not found
     */
    @Nonnull
    public Optional<DbProject> findByKey(String projectKey) throws SQLException {
        return sqlDaoHelper.findFirstByProperty(KEY_COLUMN, projectKey);
    }

    public int update(@Nonnull DbProject project) throws SQLException {
        return sqlDaoHelper.update(ID_COLUMN, project.id(), project);
    }

    public int deleteById(Long id) throws SQLException {
        return sqlDaoHelper.deleteByProperty(ID_COLUMN, id);
    }

    public List<DbProject> getAll() throws SQLException {
        return sqlDaoHelper.getAll();
    }

    public List<DbProject> findByFieldWithPagination(UserContextProjectsRequestModel request) throws SQLException {
        // An empty key set adds no IN condition in buildWhereClause.
        return findByFieldWithPagination(request, Collections.emptySet());
    }

    public List<DbProject> findByFieldWithPagination(UserContextProjectsRequestModel request, Collection<String> projectKeys) throws SQLException {
        List<Object> params = new ArrayList<>();
        // The WHERE text is built before anything else so params is filled in placeholder order;
        // ORDER BY and LIMIT add no parameters.
        QueryWriter queryWriter = new QueryWriter(jdbcHelper.getDbType())
                .select(ALL_COLUMNS)
                .from(TABLE_NAME)
                .where(buildWhereClause(request, projectKeys, params));

        // Only a key sort gets ORDER BY, LIMIT and the cursor condition; for any other sort field
        // the query has none of them.
        if (request.column() == ProjectRequestSortField.KEY) {
            String direction = request.desc() ? " DESC" : " ASC";
            queryWriter.orderBy(KEY_COLUMN + direction);
            // A limit of zero or below, or Integer.MAX_VALUE, adds no LIMIT; a limit of 50 is
            // passed to the writer as is.
            if (request.limit() > 0 && request.limit() != Integer.MAX_VALUE) {
                queryWriter.limit(request.limit());
            }
        }

        String sql = queryWriter.build();

        return sqlDaoHelper.findAllByQuery(sql, params.toArray());
    }

    /**
     * Joins conditions with AND and appends their values to params in the same order. Example:
     * filter "Web", current "P1", keys {A, B}, ascending key sort with cursor "C" gives
     * (LOWER(name) LIKE (?) OR project_key = ?) AND project_key IN (?,?) AND project_key > ? with
     * params %web%, P1, A, B, C. With no inputs it returns an empty string.
     */
    private String buildWhereClause(UserContextProjectsRequestModel request, Collection<String> projectKeys, List<Object> params) {
        List<String> conditions = new ArrayList<>();
        String current = request.current();
        String filter = request.filter();
        List<String> keyOrFilter = new ArrayList<>();
        // A null, blank or "*" filter means no name filter, and current is then ignored too; with
        // a filter, the current key is an OR alternative, so that project matches even when its
        // name does not.
        if (filter != null && !filter.equals("*") && !filter.isBlank()) {
            keyOrFilter.add("LOWER(" + NAME_COLUMN + ") LIKE (?)");
            params.add("%" + filter.toLowerCase() + "%");
            if (current != null && !current.isEmpty()) {
                keyOrFilter.add(KEY_COLUMN + " = ?");
                params.add(current);
            }
        }

        if (!keyOrFilter.isEmpty()) {
            // The parentheses keep the OR inside the AND chain.
            conditions.add("(" + String.join(" OR ", keyOrFilter) + ")");
        }

        if (projectKeys != null && !projectKeys.isEmpty()) {
            // One placeholder per key; two keys give (?,?), filled in the collection's iteration
            // order.
            String inClause = projectKeys.stream().map(k -> "?").collect(Collectors.joining(",", "(", ")"));
            conditions.add(KEY_COLUMN + " IN " + inClause);
            params.addAll(projectKeys);
        }

        // Add cursor condition if it is set
        if (request.column() == ProjectRequestSortField.KEY && StringUtils.isNotBlank(request.cursor())) {
            // Descending pages continue below the cursor key and ascending pages above it,
            // matching the ORDER BY direction.
            String cursorCondition = request.desc()
                    ? KEY_COLUMN + " < ?"
                    : KEY_COLUMN + " > ?";
            conditions.add(cursorCondition);
            params.add(request.cursor());
        }

        return String.join(" AND ", conditions);
    }

    public long countAll() throws SQLException {
        return sqlDaoHelper.executeCount("SELECT count(*) FROM " + TABLE_NAME);
    }

    public Optional<Long> getProjectId(String projectKey) throws SQLException {
        // Maps only the id column of the first matching row instead of a full project.
        return sqlDaoHelper.findFirstValueByProperty(resultSet -> resultSet.getLong(ID_COLUMN), KEY_COLUMN, projectKey);
    }

    public void deleteAll() throws SQLException {
        sqlDaoHelper.deleteAll();
    }

    public List<DbProject> findByIds(Collection<Long> projectIds) throws SQLException {
        return sqlDaoHelper.findByFieldWithPagination(ALL_COLUMNS, TABLE_NAME + " WHERE " + ID_COLUMN, ImmutableSet.copyOf(projectIds));
    }

    public Map<String, String> getAllProjectKeysToNames() throws SQLException {
        // Collectors.toMap throws IllegalStateException when two rows share a key.
        return sqlDaoHelper.findAllByQuery(String.format("SELECT %s, %s FROM %s", KEY_COLUMN, NAME_COLUMN, TABLE_NAME), rs -> Map.entry(rs.getString(KEY_COLUMN), rs.getString(NAME_COLUMN))).stream()
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}
