/*
 * Holds row records and JSON classes for role data whose actions are kept both as a legacy long
 * mask and as a BitSet, plus static JDBC helpers over access_roles and
 * access_role_environment_actions. getRolesByName and getEnvironmentActionsForRoleBitSet read rows
 * into DbRole and DbEnvironmentActions, decoding bit_set_actions from Base64 through BitSetUtils.
 * updateEnvironmentActionsForRoleBitSet encodes the bit sets back. toDbRole turns a NewRoleEntity
 * from the JSON configuration into a DbRole, with the caller supplying id and project id. The
 * helpers use the caller's Connection and neither commit nor close it.
 */
package org.jalrenor.access.server.db.migration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;
import lombok.Singular;

import org.jalrenor.access.server.model.project.RoleType;
import org.jalrenor.access.server.utils.BitSetUtils;
import org.jalrenor.common.ClockUtils;

/**
 * The bit-set form of the role tables and role configuration used by the migrations that run
 * after role actions moved from long masks to bit sets (bit_set_actions, stored as Base64).
 */
public final class ProjectsMigratorBitSet {
    /**
     * getRolesByName replaces %s with one ? per name using String.formatted, so the names are
     * bound as parameters rather than spliced into the SQL.
     */
    private static final String SELECT_ROLES = "SELECT id, role_key, name, description, created, modified, actions, "
            + "bit_set_actions, predefined, project_id FROM access_roles WHERE name IN (%s)";
    private static final String SELECT_ENV_ACTIONS_FOR_ROLE = "SELECT role_id, environment_id, actions, bit_set_actions "
            + "FROM access_role_environment_actions WHERE role_id = ?";
    private static final String UPDATE_ENV_ACTIONS_FOR_ROLE = "UPDATE access_role_environment_actions "
            + "SET bit_set_actions = ? WHERE role_id = ? AND environment_id = ?";

    /**
     * Only static members; no instance is ever made.
     */
    private ProjectsMigratorBitSet() {
    }

    /**
     * One access_roles row.
     */
    @Builder(toBuilder = true)
    public record DbRole(Long id,
                         String roleKey,
                         String name,
                         String description,
                         Long created,
                         Long modified,
                         Long projectId,
                         Long actions,
                         BitSet bitSetActions,
                         boolean predefined) {
    }

    /**
     * One access_role_environment_actions row: a role's actions in one environment.
     */
    @Builder(toBuilder = true)
    public record DbEnvironmentActions(Long roleId,
                                       Long environmentId,
                                       Long actions,
                                       BitSet bitSetActions) {
    }

    /**
     * A role of the global roles configuration, with its actions per environment.
     */
    @Data
    @Builder(toBuilder = true)
    public static class NewRoleEntity {
        private String name;
        private String description;
        private RoleType type;
        @Singular
        private List<EnvironmentRoleEntity> environmentActions;
        /**
         * The legacy mask, kept alongside bitSetActions and written as a plain number.
         */
        private long mask;
        /**
         * The BitSetUtils serializer pair writes this field as a Base64 string, so the JSON holds
         * text rather than a bit array.
         */
        @JsonSerialize(using = BitSetUtils.Base64Serializer.class)
        @JsonDeserialize(using = BitSetUtils.Base64Deserializer.class)
        private BitSet bitSetActions;
    }

    /**
     * The actions a role has in one environment, identified by id and name and stored both as a
     * legacy mask and as a Base64-serialized bit set.
     */
    @Data
    @Builder(toBuilder = true)
    public static class EnvironmentRoleEntity {
        private String id;
        private String name;
        private long mask;
        @JsonSerialize(using = BitSetUtils.Base64Serializer.class)
        @JsonDeserialize(using = BitSetUtils.Base64Deserializer.class)
        private BitSet bitSetActions;
    }

    /**
     * The global roles configuration (roles.v2.global.configuration).
     */
    @Data
    @Builder
    public static class NewRolesEntity {
        @Singular
        private List<NewRoleEntity> roles;
    }

    public static List<DbRole> getRolesByName(Connection connection, List<String> roleNames) throws SQLException {
        List<DbRole> roles = new ArrayList<>();
        // An empty name list returns an empty result without running a query, since IN () is not
        // valid SQL.
        if (roleNames.isEmpty()) {
            return roles;
        }
        // Example: ["Project Admin", "Viewer"] gives "?,?", and the loop below binds the two names
        // to parameters 1 and 2.
        String placeholders = roleNames.stream().map(name -> "?").collect(Collectors.joining(","));
        try (PreparedStatement statement = connection.prepareStatement(SELECT_ROLES.formatted(placeholders))) {
            for (int i = 0; i < roleNames.size(); i++) {
                statement.setString(i + 1, roleNames.get(i));
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    // getLong gives 0 for SQL NULL, so a NULL created, modified, actions or
                    // project_id is stored in the record as 0.
                    roles.add(DbRole.builder()
                            .id(resultSet.getLong("id"))
                            .roleKey(resultSet.getString("role_key"))
                            .name(resultSet.getString("name"))
                            .description(resultSet.getString("description"))
                            .created(resultSet.getLong("created"))
                            .modified(resultSet.getLong("modified"))
                            .actions(resultSet.getLong("actions"))
                            .bitSetActions(BitSetUtils.fromBase64StringToBitSet(resultSet.getString("bit_set_actions")))
                            .predefined(resultSet.getBoolean("predefined"))
                            .projectId(resultSet.getLong("project_id"))
                            .build());
                }
            }
        }
        return roles;
    }

    public static List<DbEnvironmentActions> getEnvironmentActionsForRoleBitSet(Connection connection, long roleId)
            throws SQLException {
        // Returns every environment row of the role in the order the driver gives them; an unknown
        // role id returns an empty list.
        List<DbEnvironmentActions> environmentActions = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(SELECT_ENV_ACTIONS_FOR_ROLE)) {
            statement.setLong(1, roleId);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    // As in getRolesByName, a NULL actions column becomes 0, and bit_set_actions
                    // is decoded from its Base64 string.
                    environmentActions.add(DbEnvironmentActions.builder()
                            .roleId(resultSet.getLong("role_id"))
                            .environmentId(resultSet.getLong("environment_id"))
                            .actions(resultSet.getLong("actions"))
                            .bitSetActions(BitSetUtils.fromBase64StringToBitSet(resultSet.getString("bit_set_actions")))
                            .build());
                }
            }
        }
        return environmentActions;
    }

    /**
     * Writes each entry's bit set to its (role, environment) row.
     */
    public static void updateEnvironmentActionsForRoleBitSet(Connection connection,
            List<DbEnvironmentActions> environmentActions) throws SQLException {
        // One prepared statement serves every entry, and each entry is bound and run on its own.
        // An entry whose row is missing updates nothing while the others still run. An
        // SQLException stops the loop after the earlier updates have already been sent.
        try (PreparedStatement statement = connection.prepareStatement(UPDATE_ENV_ACTIONS_FOR_ROLE)) {
            for (DbEnvironmentActions action : environmentActions) {
                // Only bit_set_actions is written; the row's legacy actions column is left as it
                // was.
                statement.setString(1, BitSetUtils.toBase64String(action.bitSetActions()));
                statement.setLong(2, action.roleId());
                statement.setLong(3, action.environmentId());
                statement.executeUpdate();
            }
        }
    }

    /**
     * created and modified share one timestamp; ADMIN roles count as predefined.
     */
    public static DbRole toDbRole(NewRoleEntity roleEntity, long projectId, long id) {
        long now = ClockUtils.epochMillis();
        // roleKey is the name passed through ProjectsMigrator.toSnakeCase. actions takes the
        // legacy mask, and bitSetActions takes the entity's BitSet reference itself, not a copy.
        return DbRole.builder()
                .id(id)
                .roleKey(ProjectsMigrator.toSnakeCase(roleEntity.getName()))
                .name(roleEntity.getName())
                .description(roleEntity.getDescription())
                .created(now)
                .modified(now)
                .actions(roleEntity.getMask())
                .bitSetActions(roleEntity.getBitSetActions())
                .projectId(projectId)
                .predefined(roleEntity.getType() == RoleType.PREDEFINED || roleEntity.getType() == RoleType.ADMIN)
                .build();
    }
}
