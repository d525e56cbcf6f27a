/*
 * Rewrites the action bitmasks of stored project roles from a legacy bit layout to the current
 * RoleActions layout, through ProjectsMigrator.migrateRoles. migrate hands
 * convertRoleActionsBuilder to migrateRoles as the per-role converter. Non-custom roles whose name
 * matches a legacy canned role take that canned role's mask directly. Every other role has its
 * mask decoded bit by bit with the private RoleActions enum, and mapRoleAction re-encodes each set
 * bit. The canned-role map is built once per migration instance and is only read afterwards.
 */
package org.jalrenor.access.server.db.migration;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.bootstrap.CannedRoles;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.model.project.RoleType;

@Slf4j
public class AbstractV4_23__ProjectRolesPipelinesAction extends BaseJavaMigration {

    /**
     * Keyed by role name for lookup during conversion; Collectors.toMap throws
     * IllegalStateException if two legacy canned roles share a name.
     */
    private final Map<String, RoleEntity> cannedRolesMap = CannedRoles.LEGACY_CANNED_ROLES.stream()
            .collect(Collectors.toMap(RoleEntity::getName, Function.identity()));

    @Override
    public void migrate(final Context context) throws Exception {
        log.info("Convert role actions");

        ProjectsMigrator.migrateRoles(context.getConnection(), this::convertRoleActionsBuilder, false, true);
    }

    private ProjectsMigrator.RoleEntity.RoleEntityBuilder convertRoleActionsBuilder(final ProjectsMigrator.RoleEntity roleEntity) {
        // Both checks are needed: a custom role whose name collides with a canned role keeps its
        // own mask, converted bit by bit, rather than being overwritten.
        if (!roleEntity.getType().equals(RoleType.CUSTOM) && cannedRolesMap.containsKey(roleEntity.getName())) {
            final RoleEntity cannedRole = cannedRolesMap.get(roleEntity.getName());
            // Takes the mask of the canned role's first environment action, so each legacy canned
            // role is expected to have at least one; get(0) on an empty list throws.
            return roleEntity.toBuilder().mask(cannedRole.getEnvironmentActions().get(0).getMask());
        }

        final ProjectsMigrator.RoleEntity.RoleEntityBuilder builder = roleEntity.toBuilder();
        // ORs together the new masks of every legacy action whose bit is set. Example: an old mask
        // with bits 0 and 16 set (READ_REPOSITORY, READ_PIPELINE) becomes READ_REPOSITORY's new
        // mask OR READ_SOURCES_PIPELINE's mask. An old mask of 0 matches no action and yields 0,
        // the reduce identity.
        final Long mask = Arrays.stream(RoleActions.values())
                .filter(action -> (roleEntity.getMask() & action.getMask()) > 0)
                .map(this::mapRoleAction)
                .flatMap(Optional::stream)
                .reduce(0L, (m1, m2) -> m1 | m2);
                            
        return builder.mask(mask);
    }

    // Legacy pipeline actions map to their renamed counterparts; all others keep their name.
    private Optional<Long> mapRoleAction(final RoleActions action) {
        switch (action) {
        case READ_PIPELINE: return Optional.of(org.jalrenor.access.server.service.projects.RoleActions.READ_SOURCES_PIPELINE.getMask());
        case INTEGRATIONS_PIPELINE: return Optional.of(org.jalrenor.access.server.service.projects.RoleActions.MANAGE_INTEGRATIONS_PIPELINE.getMask());
        case SOURCES_PIPELINE: return Optional.of(org.jalrenor.access.server.service.projects.RoleActions.MANAGE_SOURCES_PIPELINE.getMask());
        case POOLS_PIPELINE: return Optional.of(org.jalrenor.access.server.service.projects.RoleActions.MANAGE_POOLS_PIPELINE.getMask());
        // Relies on the current enum having a constant with the same name; valueOf throws
        // IllegalArgumentException otherwise, which aborts the migration.
        default: return Optional.of(org.jalrenor.access.server.service.projects.RoleActions.valueOf(action.name())).map(org.jalrenor.access.server.service.projects.RoleActions::getMask);
        }
    }

    /**
     * Legacy action layout kept here so old masks can still be decoded; each constant's first
     * argument is its bit position, not its mask.
     */
    private static enum RoleActions {
        // Repositories. =====================================================
        READ_REPOSITORY(0, "rr", "readRepo"),
        ANNOTATE_REPOSITORY(1, "ar", "annotateRepo"),
        DEPLOY_CACHE_REPOSITORY(2, "dcr", "deployCacheRepo"),
        DELETE_OVERWRITE_REPOSITORY(3, "xor", "deleteOverwriteRepository"),
        MANAGE_XRAY_MD_REPOSITORY(4, "mxmr", "manageXrayMdRepository"),

        // Release Bundles. ==================================================
        READ_RELEASE_BUNDLE(5, "rrb", "readReleaseBundle"),
        ANNOTATE_RELEASE_BUNDLE(6, "arb", "annotateReleaseBundle"),
        CREATE_RELEASE_BUNDLE(7, "crb", "createReleaseBundle"),
        DISTRIBUTE_RELEASE_BUNDLE(8, "drb", "distributeReleaseBundle"),
        DELETE_RELEASE_BUNDLE(9, "xrb", "deleteReleaseBundle"),
        MANAGE_XRAY_MD_RELEASE_BUNDLE(10, "mxmrb", "manageXrayMdReleaseBundle"),

        // Builds ============================================================
        READ_BUILD(11, "rb", "readBuild"),
        ANNOTATE_BUILD(12, "ab", "annotateBuild"),
        DEPLOY_BUILD(13, "db", "deployBuild"),
        DELETE_BUILD(14, "xb", "deleteBuild"),
        MANAGE_XRAY_MD_BUILD(15, "mxmb", "manageXrayMdBuild"),

        // Pipelines =========================================================
        READ_PIPELINE(16, "rp", "readPipeline"),
        TRIGGER_PIPELINE(17, "tp", "triggerPipeline"),
        INTEGRATIONS_PIPELINE(18, "ip", "integrationsPipeline"),
        SOURCES_PIPELINE(19, "sp", "sourcesPipeline"),
        POOLS_PIPELINE(20, "pp", "poolsPipeline"),

        // Security ==========================================================
        TRIGGER_SECURITY(21, "ts", "triggerSecurity˜"),
        ISSUES_SECURITY(22, "is", "issuesSecurity"),
        LICENCES_SECURITY(23, "ls", "licencesSecurity"),
        REPORTS_SECURITY(24, "rs", "reportsSecurity"),
        WATCHES_SECURITY(25, "ws", "watchesSecurity"),
        POLICIES_SECURITY(26, "ps", "policiesSecurity"),
        RULES_SECURITY(27, "rls", "rulesSecurity");

        private final long mask;
        private final String string;
        private final String displayName;

        private RoleActions(final long bitPos, final String string, final String displayName) {
            // One bit per action: POOLS_PIPELINE at position 20 gets 1 << 20 = 1048576. Positions
            // 0 to 27 fit in the int shift before it widens to long.
            this.mask = 1 << bitPos;
            this.string = string;
            this.displayName = displayName;
        }

        public long getMask() {
            return mask;
        }
    }    

}
