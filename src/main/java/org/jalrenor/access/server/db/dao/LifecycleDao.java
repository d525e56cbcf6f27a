/*
 * Keeps one lifecycle per project and the ordered environments in it, using two SqlDaoHelper
 * instances: one for lifecycle rows and one for stage rows. A stage row links a lifecycle_id to a
 * stage_id with an ordinal, and reads by lifecycle sort on that ordinal. Deleting a lifecycle and
 * deleting its stages are separate calls, except in deleteAllLifecycles, which clears both tables.
 * Ordinals change only through updateLifecycleStageOrder, one row at a time; nothing renumbers the
 * other stages.
 */
package org.jalrenor.access.server.db.dao;

import com.google.common.collect.ImmutableSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import org.jalrenor.access.server.db.entity.DbLifecycle;
import org.jalrenor.access.server.db.entity.DbLifecycleStage;
import org.jalrenor.storage.SqlDaoHelper;
import org.springframework.stereotype.Repository;

/**
 * Data access for access_lifecycles (one lifecycle per project) and access_lifecycle_stages (the
 * environments of a lifecycle, in order).
 */
@Repository
public class LifecycleDao {
    private static final String LIFECYCLES_TABLE = "access_lifecycles";
    private static final String STAGES_TABLE = "access_lifecycle_stages";
    /**
     * Insert column order. createStages streams six values in this order and declares the count 6.
     */
    private static final String STAGE_COLUMNS = "id, lifecycle_id, stage_id, ordinal, created, modified";

    private final SqlDaoHelper<DbLifecycle> lifecycles;
    private final SqlDaoHelper<DbLifecycleStage> stages;

    public LifecycleDao(SqlDaoHelperFactory sqlDaoHelperFactory) {
        // Each helper gets its own row mapper, so lifecycle rows and stage rows are decoded
        // separately.
        this.lifecycles = sqlDaoHelperFactory.createSqlDaoHelper(LIFECYCLES_TABLE, this::lifecycleFromResultSet);
        this.stages = sqlDaoHelperFactory.createSqlDaoHelper(STAGES_TABLE, this::stageFromResultSet);
    }

    public int createLifecycle(DbLifecycle lifecycle) throws SQLException {
        return lifecycles.create(lifecycle);
    }

    public int createStages(List<DbLifecycleStage> lifecycleStages) throws SQLException {
        return stages.paginationCreate(STAGES_TABLE + " (" + STAGE_COLUMNS + ")", 6,
                stage -> Stream.of(stage.id(), stage.lifecycleId(), stage.stageId(), stage.ordinal(), stage.created(),
                        stage.modified()),
                lifecycleStages.toArray(DbLifecycleStage[]::new));
    }

    public Optional<DbLifecycle> getLifecycleByProjectId(Long projectId) throws SQLException {
        // Returns the first lifecycle of the project, or empty when it has none.
        return lifecycles.findFirstByProperty("project_id", projectId);
    }

    public List<DbLifecycle> getAllLifecycles() throws SQLException {
        return lifecycles.getAll();
    }

    public List<DbLifecycle> getAllLifecyclesByIds(List<Long> ids) throws SQLException {
        return lifecycles.findByFieldWithPagination("*", LIFECYCLES_TABLE + " WHERE id", ImmutableSet.copyOf(ids));
    }

    /**
     * The stages of a lifecycle, in order.
     */
    public List<DbLifecycleStage> getStagesByLifecycle(long lifecycleId) throws SQLException {
        return stages.findAllByQuery("SELECT * FROM " + STAGES_TABLE + " WHERE lifecycle_id = ? ORDER BY ordinal", lifecycleId);
    }

    /**
     * Every lifecycle stage row that places the given environment in a lifecycle.
     */
    public List<DbLifecycleStage> getAllStagesById(long stageId) throws SQLException {
        // Matches on stage_id, so an environment used in several lifecycles yields one row for
        // each of them.
        return stages.findAllByProperty("stage_id", stageId);
    }

    public Optional<DbLifecycleStage> getStageById(Long stageId) throws SQLException {
        // Looks up by stage_id rather than the row id, and returns only the first match when
        // several lifecycles use that stage.
        return stages.findFirstByProperty("stage_id", stageId);
    }

    public int updateLifecycleModified(DbLifecycle lifecycle) throws SQLException {
        return lifecycles.executeUpdate("UPDATE " + LIFECYCLES_TABLE + " SET modified = ? WHERE id = ?",
                lifecycle.modified(), lifecycle.id());
    }

    public int updateLifecycleStageOrder(DbLifecycleStage stage) throws SQLException {
        // Keyed by the stage row id. The other stages of the same lifecycle are not shifted, so
        // moving one stage leaves the rest as they were.
        return stages.executeUpdate("UPDATE " + STAGES_TABLE + " SET ordinal = ?, modified = ? WHERE id = ?",
                stage.ordinal(), stage.modified(), stage.id());
    }

    public int deleteLifecycleStages(List<Long> ids) throws SQLException {
        return stages.paginationDelete("id", List.of(), Function.identity(), ids.toArray());
    }

    public int deleteStageFromLifecycles(Long stageId) throws SQLException {
        // Removes the stage from every lifecycle that contains it. The remaining ordinals are not
        // renumbered, which leaves a gap.
        return stages.deleteByProperty("stage_id", stageId);
    }

    public int deleteAllStagesForLifecycle(long lifecycleId) throws SQLException {
        return stages.deleteByProperty("lifecycle_id", lifecycleId);
    }

    public int deleteLifecycle(long id) throws SQLException {
        // Deletes only the lifecycle row. Its stages remain unless deleteAllStagesForLifecycle is
        // also called.
        return lifecycles.deleteByProperty("id", id);
    }

    /**
     * Removes every lifecycle together with its stages.
     */
    public int deleteAllLifecycles() throws SQLException {
        // Stages are deleted first so that no stage row is left pointing at a removed lifecycle.
        // Only the lifecycle count is returned; the stage count is dropped.
        stages.deleteAll();
        return lifecycles.deleteAll();
    }

    private DbLifecycle lifecycleFromResultSet(ResultSet resultSet) throws SQLException {
        return DbLifecycle.builder()
                .id(resultSet.getLong("id"))
                .projectId(resultSet.getLong("project_id"))
                .created(resultSet.getLong("created"))
                .modified(resultSet.getLong("modified"))
                .build();
    }

    private DbLifecycleStage stageFromResultSet(ResultSet resultSet) throws SQLException {
        // ordinal is read as an int to match the record field, while the other numeric columns are
        // read as longs.
        return DbLifecycleStage.builder()
                .id(resultSet.getLong("id"))
                .lifecycleId(resultSet.getLong("lifecycle_id"))
                .stageId(resultSet.getLong("stage_id"))
                .ordinal(resultSet.getInt("ordinal"))
                .created(resultSet.getLong("created"))
                .modified(resultSet.getLong("modified"))
                .build();
    }
}
