/*
 * Flyway Java migration that converts each project role's stored permission mask from a ten-bit
 * action set to a finer 28-bit one. ProjectsMigrator.migrateRoles receives
 * convertRoleActionsBuilder as the per-role converter. A role named Project Admin takes the canned
 * admin mask. Any other role has each old RoleActions bit set in its mask expanded, through
 * mapRoleAction, into a union of MappedRoleActions bits, and the unions are ORed together. The
 * composite masks below are computed once, at class load, from MappedRoleActions.
 */
package org.jalrenor.access.server.db.migration;

import java.util.Arrays;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.jalrenor.access.server.bootstrap.CannedRoles;

@Slf4j

public class AbstractV4_18__ProjectRolesAdvancedAction extends BaseJavaMigration {
    // assets & distribution
    private static final long DISTRIBUTE_RELEASE_BUNDLE = MappedRoleActions.DISTRIBUTE_RELEASE_BUNDLE.getMask();

    /**
     * Bits 0, 5, 11 and 16, that is 1 + 32 + 2048 + 65536 = 67617.
     */
    private static final long READ_ARTIFACT = MappedRoleActions.READ_REPOSITORY.getMask() | MappedRoleActions.READ_RELEASE_BUNDLE.getMask() | MappedRoleActions.READ_BUILD.getMask() | MappedRoleActions.READ_PIPELINE.getMask();

    /**
     * Bits 1, 2, 13, 6, 12 and 7, covering repositories, builds and release bundles.
     */
    private static final long WRITE_ARTIFACT = MappedRoleActions.ANNOTATE_REPOSITORY.getMask() | MappedRoleActions.DEPLOY_CACHE_REPOSITORY.getMask() |
            MappedRoleActions.DEPLOY_BUILD.getMask() |
            MappedRoleActions.ANNOTATE_RELEASE_BUNDLE.getMask() | MappedRoleActions.ANNOTATE_BUILD.getMask() | MappedRoleActions.CREATE_RELEASE_BUNDLE.getMask();

    /**
     * Bits 9 and 3; deleting builds is a separate old action mapped to bit 14.
     */
    private static final long DELETE_ARTIFACT = MappedRoleActions.DELETE_RELEASE_BUNDLE.getMask() | MappedRoleActions.DELETE_OVERWRITE_REPOSITORY.getMask();

    private static final long DELETE_BUILD = MappedRoleActions.DELETE_BUILD.getMask();

    // pipelines

    private static final long TRIGGER_PIPELINES = MappedRoleActions.TRIGGER_PIPELINE.getMask();

    /**
     * Bits 19, 18 and 20. Read pipeline (bit 16) is granted only through READ_ARTIFACT.
     */
    private static final long MANAGE_PIPELINES = MappedRoleActions.SOURCES_PIPELINE.getMask() | MappedRoleActions.INTEGRATIONS_PIPELINE.getMask() | MappedRoleActions.POOLS_PIPELINE.getMask();

    // xray

    private static final long TRIGGER_SECURITY = MappedRoleActions.TRIGGER_SECURITY.getMask();

    private static final long MANAGE_SECURITY_POLICIES = MappedRoleActions.ISSUES_SECURITY.getMask() | MappedRoleActions.LICENCES_SECURITY.getMask() |
            MappedRoleActions.RULES_SECURITY.getMask();

    /**
     * Bits 26, 25 and 24, while MANAGE_SECURITY_POLICIES above takes bits 22, 23 and 27.
     */
    private static final long MANAGE_SECURITY_AND_COMPLIENCE = MappedRoleActions.POLICIES_SECURITY.getMask() | MappedRoleActions.WATCHES_SECURITY.getMask() |
            MappedRoleActions.REPORTS_SECURITY.getMask();

    @Override
    public void migrate(Context context) throws Exception {
        log.info("Convert role actions");
        ProjectsMigrator.migrateRoles(
                context.getConnection(),
                this::convertRoleActionsBuilder,
                false,
                true);
    }

    private ProjectsMigrator.RoleEntity.RoleEntityBuilder convertRoleActionsBuilder(ProjectsMigrator.RoleEntity roleEntity) {
        // The name is matched exactly and case-sensitively. Such a role ignores its stored mask
        // and takes the mask of the first environment action of CannedRoles.PROJECT_ADMIN.
        if (roleEntity.getName().equals("Project Admin")) {
            return roleEntity.toBuilder().mask(
                    CannedRoles.PROJECT_ADMIN.getEnvironmentActions().get(0).getMask());
        }
        // Example: a stored mask of 9 has bits 0 and 3, so READ_ARTIFACT and DELETE_BUILD are set
        // and the result is 67617 | 16384 = 84001. A stored mask of 0 reduces to 0L. Old bits
        // above 9 are not checked and are dropped.
        Long mask = Arrays.stream(RoleActions.values())
                .filter(action -> action.actionSet(roleEntity.getMask()))
                .map(this::mapRoleAction)
                .filter(Objects::nonNull)
                .reduce(0L, (m1, m2) -> m1 | m2);
        return roleEntity.toBuilder()
                .mask(mask);
    }

    /**
     * Every RoleActions constant has a case here; the null branch and the nonNull filter in the
     * caller drop any constant without one.
     */
    private Long mapRoleAction(RoleActions action) {
        switch (action) {
            case READ_ARTIFACT:
                return READ_ARTIFACT;
            case WRITE_ARTIFACT:
                return WRITE_ARTIFACT;
            case DELETE_ARTIFACT:
                return DELETE_ARTIFACT;
            case DELETE_BUILD:
                return DELETE_BUILD;
            case TRIGGER_PIPELINE:
                return TRIGGER_PIPELINES;
            case TRIGGER_SECURITY_SCAN:
                return TRIGGER_SECURITY;
            case MANAGE_PIPELINE:
                return MANAGE_PIPELINES;
            case DISTRIBUTE:
                return DISTRIBUTE_RELEASE_BUNDLE;
            case MANAGE_SECURITY_POLICIES:
                return MANAGE_SECURITY_POLICIES;
            case MANAGE_SECURITY_AND_COMPLIANCE:
                return MANAGE_SECURITY_AND_COMPLIENCE;
            default:
                return null;
        }
    }

    /**
     * The old action set: each constant owns the single bit at its position, so the ten actions
     * fill bits 0 to 9 of an int.
     */
    private enum RoleActions {
        READ_ARTIFACT(0, "ra", "readArtifact"),
        WRITE_ARTIFACT(1, "wa", "writeArtifact"),
        DELETE_ARTIFACT(2, "da", "deleteArtifact"),
        DELETE_BUILD(3, "db", "deleteBuild"),
        TRIGGER_PIPELINE(4, "tp", "triggerPipeline"),
        TRIGGER_SECURITY_SCAN(5, "tss", "triggerSecurityScan"),
        MANAGE_PIPELINE(6, "mp", "managePipeline"),
        DISTRIBUTE(7, "di", "distribute"),
        MANAGE_SECURITY_POLICIES(8, "msp", "manageSecurityPolicies"),
        MANAGE_SECURITY_AND_COMPLIANCE(9, "msc", "manageSecurityAndCompliance");

        private final int mask;
        private final String string;
        private final String displayName;

        RoleActions(int bitPos, String string, String displayName) {
            this.mask = 1 << bitPos;
            this.string = string;
            this.displayName = displayName;
        }

        public int getMask() {
            return mask;
        }

        public String getString() {
            return string;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Each mask is one bit below 2^31, so the AND is positive exactly when that bit is set in
         * the stored mask.
         */
        public boolean actionSet(long mask) {
            return (this.mask & mask) > 0;
        }
    }

    /**
     * The new action set, with bit positions 0 to 27. The three MANAGE_XRAY_MD constants are in
     * none of the composites above, so no old action grants them.
     */
    private enum MappedRoleActions {
        // Artifacts
        READ_REPOSITORY(0L, "rr", "readRepo"),
        ANNOTATE_REPOSITORY(1L, "ar", "annotateRepo"),
        DEPLOY_CACHE_REPOSITORY(2L, "dcr", "deployCacheRepo"),
        DELETE_OVERWRITE_REPOSITORY(3L, "xor", "deleteOverwriteRepository"),
        MANAGE_XRAY_MD_REPOSITORY(4L, "mxmr", "manageXrayMdRepository"),
        READ_RELEASE_BUNDLE(5L, "rrb", "readReleaseBundle"),
        ANNOTATE_RELEASE_BUNDLE(6L, "arb", "annotateReleaseBundle"),
        CREATE_RELEASE_BUNDLE(7L, "crb", "createReleaseBundle"),
        DISTRIBUTE_RELEASE_BUNDLE(8L, "drb", "distributeReleaseBundle"),
        DELETE_RELEASE_BUNDLE(9L, "xrb", "deleteReleaseBundle"),
        MANAGE_XRAY_MD_RELEASE_BUNDLE(10L, "mxmrb", "manageXrayMdReleaseBundle"),
        // Builds
        READ_BUILD(11L, "rb", "readBuild"),
        ANNOTATE_BUILD(12L, "ab", "annotateBuild"),
        DEPLOY_BUILD(13L, "db", "deployBuild"),
        DELETE_BUILD(14L, "xb", "deleteBuild"),
        MANAGE_XRAY_MD_BUILD(15L, "mxmb", "manageXrayMdBuild"),
        // Pipelines
        READ_PIPELINE(16L, "rp", "readPipeline"),
        TRIGGER_PIPELINE(17L, "tp", "triggerPipeline"),
        INTEGRATIONS_PIPELINE(18L, "ip", "integrationsPipeline"),
        SOURCES_PIPELINE(19L, "sp", "sourcesPipeline"),
        POOLS_PIPELINE(20L, "pp", "poolsPipeline"),
        // Xray
        TRIGGER_SECURITY(21L, "ts", "triggerSecurity\u02dc"),
        ISSUES_SECURITY(22L, "is", "issuesSecurity"),
        LICENCES_SECURITY(23L, "ls", "licencesSecurity"),
        REPORTS_SECURITY(24L, "rs", "reportsSecurity"),
        WATCHES_SECURITY(25L, "ws", "watchesSecurity"),
        POLICIES_SECURITY(26L, "ps", "policiesSecurity"),
        RULES_SECURITY(27L, "rls", "rulesSecurity");

        private final long mask;
        private final String string;
        private final String displayName;

        MappedRoleActions(long bitPos, String string, String displayName) {
            // The literal 1 is an int, so the shift is done in int and then widened to long;
            // positions up to 27 give positive single-bit masks.
            this.mask = 1 << bitPos;
            this.string = string;
            this.displayName = displayName;
        }

        public long getMask() {
            return mask;
        }
    }
}
