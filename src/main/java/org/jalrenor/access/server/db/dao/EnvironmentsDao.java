/*
 * Stores environments, each belonging to one project and ordered within it by an ordinal. A single
 * SqlDaoHelper, built with EnvironmentsMapper::toDbObject as its row mapper, serves every read, so
 * all lookups return DbEnvironment values mapped the same way. Lookups by name or key are scoped
 * to a project, except getEnvironmentId, which matches the key across all projects. reorder writes
 * list positions into ordinal, and list reads them back sorted on it.
 */
package org.jalrenor.access.server.db.dao;

import com.google.common.collect.ImmutableSet;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.jalrenor.access.server.db.entity.DbEnvironment;
import org.jalrenor.access.server.service.db.mappers.EnvironmentsMapper;
import org.jalrenor.storage.SqlDaoHelper;
import org.jalrenor.storage.util.DaoUtils;
import org.springframework.stereotype.Repository;

/**
 * Data access for access_environments, the environments (lifecycle stages) of each project.
 */
@Repository
public class EnvironmentsDao {
    private static final String TABLE_NAME = "access_environments";
    /**
     * Column order for the multi-row insert. create(List) streams its values in this order and
     * declares 10 of them, so this list, that lambda and that count change together.
     */
    private static final String ALL_COLUMNS = "id, environment_key, name, description, created, modified, predefined, ordinal, project_id, category";
    private static final String ID_COLUMN = "id";
    private static final String PROJECT_ID_COLUMN = "project_id";
    private static final String SELECT_BY_PROJECT = "SELECT * FROM " + TABLE_NAME + " WHERE " + PROJECT_ID_COLUMN + " = ?";

    private final SqlDaoHelper<DbEnvironment> sqlDaoHelper;

    public EnvironmentsDao(SqlDaoHelperFactory sqlDaoHelperFactory, EnvironmentsMapper mapper) {
        this.sqlDaoHelper = sqlDaoHelperFactory.createSqlDaoHelper(TABLE_NAME, mapper::toDbObject);
    }

    public int create(DbEnvironment environment) throws SQLException {
        return sqlDaoHelper.create(environment);
    }

    /**
     * Inserts in pages. predefined is converted with booleanAsByte from the storage util DaoUtils,
     * which is a different class from the DaoUtils of this package, before it is bound.
     */
    public int create(List<DbEnvironment> environments) throws SQLException {
        return sqlDaoHelper.paginationCreate(TABLE_NAME + " (" + ALL_COLUMNS + ")", 10,
                env -> Stream.of(env.id(), env.environmentKey(), env.name(), env.description(), env.created(),
                        env.modified(), DaoUtils.booleanAsByte(env.predefined()), env.ordinal(), env.projectId(),
                        env.category()),
                environments.toArray(DbEnvironment[]::new));
    }

    public Optional<DbEnvironment> findByName(Long projectId, String name) throws SQLException {
        // Returns the first row matching both the project and the name, or empty when none match.
        return sqlDaoHelper.findFirstByProperties(List.of(PROJECT_ID_COLUMN, "name"), projectId, name);
    }

    public Optional<DbEnvironment> findByKey(Long projectId, String environmentKey) throws SQLException {
        return sqlDaoHelper.findFirstByProperties(List.of(PROJECT_ID_COLUMN, "environment_key"), projectId, environmentKey);
    }

    public Optional<Long> getEnvironmentId(String environmentKey) throws SQLException {
        // Not restricted to a project: when several projects hold the same key, only the first
        // matching id is returned.
        return sqlDaoHelper.findFirstValueByProperty(rs -> rs.getLong(ID_COLUMN), "environment_key", environmentKey);
    }

    public List<DbEnvironment> getAll() throws SQLException {
        return sqlDaoHelper.getAll();
    }

    /**
     * The environments of a project, in their display order.
     */
    public List<DbEnvironment> list(Long projectId) throws SQLException {
        return sqlDaoHelper.findAllByQuery(SELECT_BY_PROJECT + " ORDER BY ordinal", projectId);
    }

    public List<DbEnvironment> findAllByIds(List<Long> ids) throws SQLException {
        // ImmutableSet.copyOf removes duplicate ids and throws on a null id.
        return sqlDaoHelper.findByFieldWithPagination("*", TABLE_NAME + " WHERE " + ID_COLUMN, ImmutableSet.copyOf(ids));
    }

    public List<DbEnvironment> findAllByIdsAndProjectId(List<Long> ids, Long projectId) throws SQLException {
        return sqlDaoHelper.findByMultiColumnAndInClauseWithPagination("*", TABLE_NAME, List.of(PROJECT_ID_COLUMN),
                List.of(projectId), ID_COLUMN, ImmutableSet.copyOf(ids));
    }

    public List<DbEnvironment> findAllByProjectIds(Collection<Long> projectIds) throws SQLException {
        return sqlDaoHelper.findByFieldWithPagination("*", TABLE_NAME + " WHERE " + PROJECT_ID_COLUMN,
                ImmutableSet.copyOf(projectIds));
    }

    /**
     * Sets modified to the caller's value along with name and category, whereas rename leaves
     * modified unchanged.
     */
    public int update(long id, String name, String category, long modified) throws SQLException {
        return sqlDaoHelper.executeUpdate("UPDATE " + TABLE_NAME + " SET name = ?, category = ?, modified = ? WHERE id = ?",
                name, category, modified, id);
    }

    public int rename(long id, String newName) throws SQLException {
        return sqlDaoHelper.executeUpdate("UPDATE " + TABLE_NAME + " SET name = ? WHERE id = ?", newName, id);
    }

    /**
     * Gives each environment its position in the list as its ordinal.
     */
    public int reorder(List<Long> environmentIds) throws SQLException {
        int updated = 0;
        // Example: for [12, 7, 30], environment 12 gets ordinal 0, 7 gets 1 and 30 gets 2. The
        // return is the number of rows changed, so an unknown id adds 0. Environments missing from
        // the list keep their old ordinal.
        for (int ordinal = 0; ordinal < environmentIds.size(); ordinal++) {
            updated += sqlDaoHelper.executeUpdate("UPDATE " + TABLE_NAME + " SET ordinal = ? WHERE id = ?",
                    ordinal, environmentIds.get(ordinal));
        }
        return updated;
    }

    public int delete(long id) throws SQLException {
        return sqlDaoHelper.deleteByProperty(ID_COLUMN, id);
    }

    public int deleteAllForProject(Long projectId) throws SQLException {
        // Deletes only from access_environments. Rows in other tables that refer to these
        // environments are left as they are.
        return sqlDaoHelper.deleteByProperty(PROJECT_ID_COLUMN, projectId);
    }

    public int deleteAll() throws SQLException {
        return sqlDaoHelper.deleteAll();
    }
}
