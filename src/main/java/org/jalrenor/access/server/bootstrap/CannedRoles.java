/*
 * Builds the predefined project roles as static RoleEntity constants, each with a "DEV" entry and,
 * for some, a "PROD" entry that states the granted actions twice: as a long made by OR-ing
 * RoleActions masks and as a BitSet made from RoleActions sets. Action groups are declared first
 * as mask and bit-set pairs, then composed into roles, and the roles are finally gathered into two
 * lists. Static fields initialize in textual order, so each group must stay above the roles that
 * use it and every role above the lists. The project admin grants every RoleActions value except a
 * fixed set and hands out clones of its bit set. The two nine-role lists differ only in one slot.
 */
package org.jalrenor.access.server.bootstrap;

import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;


import org.jalrenor.access.server.model.project.EnvironmentRoleEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.model.project.RoleType;
import org.jalrenor.access.server.service.projects.RoleActions;

import static org.jalrenor.access.server.utils.BitSetUtils.combine;
import static org.jalrenor.access.server.utils.BitSetUtils.toBitSet;

/**
 * Here we keep default roles for users to assign.
 */
public final class CannedRoles {

    /**
     * All members are static, and the private constructor prevents instances.
     */
    private CannedRoles() {
        //NOP
    }

    /**
     * Actions withheld from the project admin: both project-admin fields filter
     * RoleActions.values() against this set of ten. Set.of throws IllegalArgumentException on a
     * duplicate element, so listing an action twice here fails class initialization; the same
     * holds for every Set.of below.
     */
    private static final Set<RoleActions> manageRoles = Set.of(
            RoleActions.MANAGE_MEMBERS,
            RoleActions.MANAGE_RESOURCES,
            RoleActions.TRIGGER_SECURITY,
            RoleActions.MANAGE_REMOTE_REPOSITORY_RESOURCE,
            RoleActions.CREATE_REMOTE_REPO,
            RoleActions.DELETE_REMOTE_REPO,
            RoleActions.CREATE_LOCAL_REPO,
            RoleActions.DELETE_LOCAL_REPO,
            RoleActions.CREATE_VIRTUAL_REPO,
            RoleActions.DELETE_VIRTUAL_REPO
    );

    /**
     * Read through its public static getter, which PROJECT_ADMIN uses. Unlike the
     * bit-set form below, this mask still includes PROMOTE_APPLICATION. It is the OR of every
     * remaining action mask, starting from 0L, so it is 0 if every action were in manageRoles.
     */
    private static final Long projectAdminMaskWithoutManageRoles =
            Arrays.stream(RoleActions.values())
                    .filter(action -> !manageRoles.contains(action))
                    .map(RoleActions::getMask)
                    .reduce(0L, (m1, m2) -> m1 | m2);

    // Declared by hand: a static import of a Lombok-generated method does not resolve.
    public static Long getProjectAdminMaskWithoutManageRoles() {
        // Hands back the same boxed Long on every call; nothing recomputes it after class
        // initialization.
        return projectAdminMaskWithoutManageRoles;
    }

    // All actions except the manage roles and application promotion
    private static final BitSet projectAdminBitSetWithoutManageRoles =
            toBitSet(Arrays.stream(RoleActions.values())
                    .filter(action -> !manageRoles.contains(action) && (action != RoleActions.PROMOTE_APPLICATION))
                    .collect(Collectors.toSet()));

    /**
     * Used only by the releaser; the bit-set form on the next line covers the same single action.
     */
    private static final long DISTRIBUTE_RELEASE_BUNDLE = RoleActions.DISTRIBUTE_RELEASE_BUNDLE.getMask();
    private static final BitSet DISTRIBUTE_RELEASE_BUNDLE_BIT_SET = toBitSet(Set.of(RoleActions.DISTRIBUTE_RELEASE_BUNDLE));
    /**
     * Has no long counterpart: the security manager adds it to its bit sets, while its masks do
     * not include CREATE_APPLICATION.
     */
    private static final BitSet CREATE_APPLICATION_BIT_SET = toBitSet(Set.of(RoleActions.CREATE_APPLICATION));
    /**
     * Used by the releaser next to PROMOTE_APPLICATION_VERSION_BIT_SET. It stands for the
     * READ_APPLICATION part of the PROMOTE_APPLICATION mask and adds READ_APPTRUST_POLICY on top.
     */
    private static final BitSet READ_APPLICATION_BIT_SET = toBitSet(Set.of(RoleActions.READ_APPLICATION, RoleActions.READ_APPTRUST_POLICY));

    /**
     * Seven read actions ORed into one mask, shared by the viewer, contributor, developer and
     * security manager. OR is idempotent, so an action that also appears in another group ORed
     * into the same role is set only once.
     */
    private static final long READ_ARTIFACT = RoleActions.READ_REPOSITORY.getMask()
            | RoleActions.READ_RELEASE_BUNDLE.getMask()
            | RoleActions.READ_BUILD.getMask()
            | RoleActions.READ_SOURCES_PIPELINE.getMask()
            | RoleActions.READ_APPLICATION.getMask()
            | RoleActions.READ_POOLS_PIPELINE.getMask()
            | RoleActions.READ_INTEGRATIONS_PIPELINE.getMask();

    /**
     * Holds the seven actions of READ_ARTIFACT plus READ_APPLICATION_VERSION and
     * READ_APPTRUST_POLICY, so a role's bit set grants these two reads while its mask does not.
     */
    private static final BitSet READ_ARTIFACT_BIT_SET = toBitSet(Set.of(
            RoleActions.READ_REPOSITORY,
            RoleActions.READ_RELEASE_BUNDLE,
            RoleActions.READ_BUILD,
            RoleActions.READ_SOURCES_PIPELINE,
            RoleActions.READ_APPLICATION,
            RoleActions.READ_POOLS_PIPELINE,
            RoleActions.READ_INTEGRATIONS_PIPELINE,
            RoleActions.READ_APPLICATION_VERSION,
            RoleActions.READ_APPTRUST_POLICY
    ));

    /**
     * Six write actions. The contributor and the developer, the only roles that OR this group,
     * also OR READ_ARTIFACT, so here write always comes with read.
     */
    private static final long WRITE_ARTIFACT = RoleActions.ANNOTATE_REPOSITORY.getMask()
            | RoleActions.DEPLOY_CACHE_REPOSITORY.getMask()
            | RoleActions.DEPLOY_BUILD.getMask()
            | RoleActions.ANNOTATE_RELEASE_BUNDLE.getMask()
            | RoleActions.ANNOTATE_BUILD.getMask()
            | RoleActions.CREATE_RELEASE_BUNDLE.getMask();

    /**
     * The six actions of WRITE_ARTIFACT plus CREATE_APPLICATION_VERSION,
     * ANNOTATE_APPLICATION_VERSION and BIND_APPLICATION, which appear only on the bit-set side.
     */
    private static final BitSet WRITE_ARTIFACT_BIT_SET = toBitSet(Set.of(
            RoleActions.ANNOTATE_REPOSITORY,
            RoleActions.DEPLOY_CACHE_REPOSITORY,
            RoleActions.DEPLOY_BUILD,
            RoleActions.ANNOTATE_RELEASE_BUNDLE,
            RoleActions.ANNOTATE_BUILD,
            RoleActions.CREATE_RELEASE_BUNDLE,
            RoleActions.CREATE_APPLICATION_VERSION,
            RoleActions.ANNOTATE_APPLICATION_VERSION,
            RoleActions.BIND_APPLICATION
    ));

    /**
     * Two delete actions, granted only through the developer role.
     */
    private static final long DELETE_ARTIFACT = RoleActions.DELETE_RELEASE_BUNDLE.getMask()
            | RoleActions.DELETE_OVERWRITE_REPOSITORY.getMask();

    /**
     * Adds DELETE_APPLICATION_VERSION to the two actions in DELETE_ARTIFACT.
     */
    private static final BitSet DELETE_ARTIFACT_BIT_SET = toBitSet(Set.of(
            RoleActions.DELETE_RELEASE_BUNDLE,
            RoleActions.DELETE_OVERWRITE_REPOSITORY,
            RoleActions.DELETE_APPLICATION_VERSION
    ));

    /**
     * Build deletion and pipeline triggering are kept as separate single-action groups; only the
     * developer uses them.
     */
    private static final long DELETE_BUILD = RoleActions.DELETE_BUILD.getMask();
    private static final BitSet DELETE_BUILD_BIT_SET = toBitSet(Set.of(RoleActions.DELETE_BUILD));

    private static final long TRIGGER_PIPELINES = RoleActions.TRIGGER_PIPELINE.getMask();
    private static final BitSet TRIGGER_PIPELINES_BIT_SET = toBitSet(Set.of(RoleActions.TRIGGER_PIPELINE));

    /**
     * Holds two actions, READ_APPLICATION and PROMOTE_APPLICATION, so the releaser mask gets
     * application read access from this constant alone. Its bit-set side is split across
     * PROMOTE_APPLICATION_VERSION_BIT_SET and READ_APPLICATION_BIT_SET, neither of which contains
     * PROMOTE_APPLICATION.
     */
    private static final long PROMOTE_APPLICATION = RoleActions.READ_APPLICATION.getMask()
            | RoleActions.PROMOTE_APPLICATION.getMask();

    /**
     * Read, create and delete of AppTrust policies, with no long counterpart. It is combined into
     * the security manager and both application-admin roles, where READ_APPTRUST_POLICY may
     * already come from another group and is then present once.
     */
    private static final BitSet APPTRUST_POLICY_BIT_SET = toBitSet(Set.of(
            RoleActions.READ_APPTRUST_POLICY,
            RoleActions.CREATE_APPTRUST_POLICY,
            RoleActions.DELETE_APPTRUST_POLICY
    ));

    /**
     * Version promotion, release and read, used only in the releaser's bit sets.
     */
    private static final BitSet PROMOTE_APPLICATION_VERSION_BIT_SET = toBitSet(Set.of(
            RoleActions.PROMOTE_APPLICATION_VERSION,
            RoleActions.RELEASE_APPLICATION_VERSION,
            RoleActions.READ_APPLICATION_VERSION
    ));

    /**
     * Five application actions shared by DEFAULT_APPLICATION_ADMIN and DEFAULT_APPTRUST_MANAGER in
     * both DEV and PROD.
     */
    private static final long APPLICATION_ADMIN =
            RoleActions.PROMOTE_APPLICATION.getMask()
                    | RoleActions.CREATE_APPLICATION.getMask()
                    | RoleActions.DELETE_APPLICATION.getMask()
                    | RoleActions.BIND_APPLICATION.getMask()
                    | RoleActions.READ_APPLICATION.getMask();


    /**
     * Ten actions: the mask's CREATE, DELETE, BIND and READ application actions, plus six
     * application-version actions. For example, APPLICATION_ADMIN includes PROMOTE_APPLICATION,
     * while this set leaves it out.
     */
    private static final BitSet APPLICATION_ADMIN_BIT_SET = toBitSet(Set.of(
            RoleActions.CREATE_APPLICATION,
            RoleActions.DELETE_APPLICATION,
            RoleActions.BIND_APPLICATION,
            RoleActions.READ_APPLICATION,
            RoleActions.CREATE_APPLICATION_VERSION,
            RoleActions.PROMOTE_APPLICATION_VERSION,
            RoleActions.RELEASE_APPLICATION_VERSION,
            RoleActions.READ_APPLICATION_VERSION,
            RoleActions.ANNOTATE_APPLICATION_VERSION,
            RoleActions.DELETE_APPLICATION_VERSION
    ));

    /**
     * Sources, integrations and pools pipeline management, used only by the releaser.
     */
    private static final long MANAGE_PIPELINES = RoleActions.MANAGE_SOURCES_PIPELINE.getMask()
            | RoleActions.MANAGE_INTEGRATIONS_PIPELINE.getMask()
            | RoleActions.MANAGE_POOLS_PIPELINE.getMask();

    private static final BitSet MANAGE_PIPELINES_BIT_SET = toBitSet(Set.of(
            RoleActions.MANAGE_SOURCES_PIPELINE,
            RoleActions.MANAGE_INTEGRATIONS_PIPELINE,
            RoleActions.MANAGE_POOLS_PIPELINE
    ));

    /**
     * The ISSUES, LICENCES and RULES security actions, shared by the releaser and the security
     * manager.
     */
    private static final long MANAGE_SECURITY_POLICIES = RoleActions.ISSUES_SECURITY.getMask()
            | RoleActions.LICENCES_SECURITY.getMask()
            | RoleActions.RULES_SECURITY.getMask();

    private static final BitSet MANAGE_SECURITY_POLICIES_BIT_SET = toBitSet(Set.of(
            RoleActions.ISSUES_SECURITY,
            RoleActions.LICENCES_SECURITY,
            RoleActions.RULES_SECURITY
    ));

    /**
     * Four policy, watch and report security actions, granted only by the security manager.
     */
    private static final long MANAGE_SECURITY_AND_COMPLIENCE = RoleActions.READ_POLICIES_SECURITY.getMask()
            | RoleActions.POLICIES_SECURITY.getMask()
            | RoleActions.WATCHES_SECURITY.getMask()
            | RoleActions.REPORTS_SECURITY.getMask();

    private static final BitSet MANAGE_SECURITY_AND_COMPLIENCE_BIT_SET = toBitSet(Set.of(
            RoleActions.READ_POLICIES_SECURITY,
            RoleActions.POLICIES_SECURITY,
            RoleActions.WATCHES_SECURITY,
            RoleActions.REPORTS_SECURITY
    ));

    /**
     * The three MANAGE_XRAY_MD actions for builds, repositories and release bundles, granted only
     * by the security manager.
     */
    private static final long MANAGE_XRAY_DATA = RoleActions.MANAGE_XRAY_MD_BUILD.getMask()
            | RoleActions.MANAGE_XRAY_MD_REPOSITORY.getMask()
            | RoleActions.MANAGE_XRAY_MD_RELEASE_BUNDLE.getMask();

    private static final BitSet MANAGE_XRAY_DATA_BIT_SET = toBitSet(Set.of(
            RoleActions.MANAGE_XRAY_MD_BUILD,
            RoleActions.MANAGE_XRAY_MD_REPOSITORY,
            RoleActions.MANAGE_XRAY_MD_RELEASE_BUNDLE
    ));

    /**
     * A single DEV entry holding only the read group. Mask and bit set differ by the two extra
     * reads that READ_ARTIFACT_BIT_SET carries.
     */
    public static final RoleEntity DEFAULT_VIEWER = RoleEntity.builder()
            .name("Viewer")
            .description("Viewer Role")
            .type(RoleType.PREDEFINED)
            .environmentAction(
                    EnvironmentRoleEntity.builder()
                            .id("DEV")
                            .mask(READ_ARTIFACT)
                            .bitSetActions(READ_ARTIFACT_BIT_SET)
                            .build()
            ).build();

    /**
     * Read plus write, DEV only. The mask ORs the two groups, and the matching bit sets are passed
     * to combine in the same order.
     */
    public static final RoleEntity DEFAULT_CONTRIBUTOR = RoleEntity.builder()
            .name("Contributor")
            .description("Contributor Role")
            .type(RoleType.PREDEFINED)
            .environmentAction(
                    EnvironmentRoleEntity.builder()
                            .id("DEV")
                            .mask(READ_ARTIFACT | WRITE_ARTIFACT)
                            .bitSetActions(combine(READ_ARTIFACT_BIT_SET, WRITE_ARTIFACT_BIT_SET))
                            .build()
            ).build();

    /**
     * Widest DEV-only role: the mask ORs 7+6+2+1+1 = 17 actions, while the bit-set groups list
     * 9+9+3+1+1 = 23, because they carry the extra application reads, writes and version delete.
     */
    public static final RoleEntity DEFAULT_DEVELOPER = RoleEntity.builder()
            .name("Developer")
            .description("Developer Role")
            .type(RoleType.PREDEFINED)
            .environmentAction(
                    EnvironmentRoleEntity.builder()
                            .id("DEV")
                            .mask(READ_ARTIFACT | WRITE_ARTIFACT | DELETE_ARTIFACT | DELETE_BUILD | TRIGGER_PIPELINES)
                            .bitSetActions(combine(READ_ARTIFACT_BIT_SET, WRITE_ARTIFACT_BIT_SET, DELETE_ARTIFACT_BIT_SET,
                                    DELETE_BUILD_BIT_SET, TRIGGER_PIPELINES_BIT_SET))
                            .build()
            ).build();

    /**
     * Mask and bit set come from different groups. The mask uses PROMOTE_APPLICATION, which is
     * read plus promote application. The bit sets use PROMOTE_APPLICATION_VERSION_BIT_SET and
     * READ_APPLICATION_BIT_SET instead. No read-artifact group is included, and only DEV is set.
     */
    public static final RoleEntity DEFAULT_RELEASER = RoleEntity.builder()
            .name("Release Manager")
            .description("Release Manager Role")
            .type(RoleType.PREDEFINED)
            .environmentAction(
                    EnvironmentRoleEntity.builder()
                            .id("DEV")
                            .mask(MANAGE_PIPELINES | DISTRIBUTE_RELEASE_BUNDLE | PROMOTE_APPLICATION | MANAGE_SECURITY_POLICIES)
                            .bitSetActions(combine(MANAGE_PIPELINES_BIT_SET, DISTRIBUTE_RELEASE_BUNDLE_BIT_SET, MANAGE_SECURITY_POLICIES_BIT_SET,
                                    PROMOTE_APPLICATION_VERSION_BIT_SET, READ_APPLICATION_BIT_SET))
                            .build()
            ).build();

    /**
     * The DEV and PROD entries are built from identical expressions, so a change to one needs the
     * same change in the other. Their bit sets add CREATE_APPLICATION and the AppTrust policy
     * actions, which the mask does not include.
     */
    public static final RoleEntity DEFAULT_SECURITY_MANAGER = RoleEntity.builder()
            .name("Security Manager")
            .description("Security Manager Role")
            .type(RoleType.PREDEFINED)
            .environmentAction(
                    // Development environment
                    EnvironmentRoleEntity.builder()
                            .id("DEV")
                            .mask(READ_ARTIFACT | MANAGE_SECURITY_AND_COMPLIENCE | MANAGE_SECURITY_POLICIES | MANAGE_XRAY_DATA)
                            .bitSetActions(combine(READ_ARTIFACT_BIT_SET, MANAGE_SECURITY_AND_COMPLIENCE_BIT_SET, MANAGE_SECURITY_POLICIES_BIT_SET, MANAGE_XRAY_DATA_BIT_SET, CREATE_APPLICATION_BIT_SET, APPTRUST_POLICY_BIT_SET))
                            .build()
            ).environmentAction(
                    // Production environment
                    EnvironmentRoleEntity.builder()
                            .id("PROD")
                            .mask(READ_ARTIFACT | MANAGE_SECURITY_AND_COMPLIENCE | MANAGE_SECURITY_POLICIES | MANAGE_XRAY_DATA)
                            .bitSetActions(combine(READ_ARTIFACT_BIT_SET, MANAGE_SECURITY_AND_COMPLIENCE_BIT_SET, MANAGE_SECURITY_POLICIES_BIT_SET, MANAGE_XRAY_DATA_BIT_SET, CREATE_APPLICATION_BIT_SET, APPTRUST_POLICY_BIT_SET))
                            .build()
            )
            .build();

    /**
     * Its only reference here is LEGACY_CANNED_ROLES. Apart from name and description, it is built
     * exactly like DEFAULT_APPTRUST_MANAGER.
     */
    @SuppressWarnings("checkstyle:HideUtilityClassConstructor")
    @Deprecated(since = "7.153.0", forRemoval = true)
    public static final RoleEntity DEFAULT_APPLICATION_ADMIN = RoleEntity.builder()
            .name("Application Admin")
            .description("Application admin Role")
            .type(RoleType.PREDEFINED)
            .environmentAction(
                    EnvironmentRoleEntity.builder()
                            .id("DEV")
                            .mask(APPLICATION_ADMIN)
                            .bitSetActions(combine(APPLICATION_ADMIN_BIT_SET, APPTRUST_POLICY_BIT_SET))
                            .build()
            ).environmentAction(
                    EnvironmentRoleEntity.builder()
                            .id("PROD")
                            .mask(APPLICATION_ADMIN)
                            .bitSetActions(combine(APPLICATION_ADMIN_BIT_SET, APPTRUST_POLICY_BIT_SET))
                            .build()
            )
            .build();

    /**
     * Takes the deprecated role's slot in CANNED_ROLES, with the same APPLICATION_ADMIN mask and
     * the same combined bit sets in DEV and PROD.
     */
    public static final RoleEntity DEFAULT_APPTRUST_MANAGER = RoleEntity.builder()
            .name("AppTrust Manager")
            .description("AppTrust Manager Role")
            .type(RoleType.PREDEFINED)
            .environmentAction(
                    EnvironmentRoleEntity.builder()
                            .id("DEV")
                            .mask(APPLICATION_ADMIN)
                            .bitSetActions(combine(APPLICATION_ADMIN_BIT_SET, APPTRUST_POLICY_BIT_SET))
                            .build()
            ).environmentAction(
                    EnvironmentRoleEntity.builder()
                            .id("PROD")
                            .mask(APPLICATION_ADMIN)
                            .bitSetActions(combine(APPLICATION_ADMIN_BIT_SET, APPTRUST_POLICY_BIT_SET))
                            .build()
            )
            .build();

    /**
     * The only role typed ADMIN. Its values come through the two getters, which work here because
     * the backing fields are declared above. Each bit-set getter call clones, so DEV and PROD
     * receive separate BitSet objects, unlike the model roles, which pass one instance to both
     * entries.
     */
    public static final RoleEntity PROJECT_ADMIN = RoleEntity.builder()
            .name("Project Admin")
            .description("Project Admin Role")
            .environmentAction(
                    EnvironmentRoleEntity.builder()
                            .id("DEV")
                            .mask(CannedRoles.getProjectAdminMaskWithoutManageRoles())
                            .bitSetActions(getProjectAdminBitSetWithoutManageRoles())
                            .build()
            )
            .environmentAction(
                    EnvironmentRoleEntity.builder()
                            .id("PROD")
                            .mask(CannedRoles.getProjectAdminMaskWithoutManageRoles())
                            .bitSetActions(getProjectAdminBitSetWithoutManageRoles())
                            .build()
            )
            .type(RoleType.ADMIN)
            .build();

    /**
     * Six model actions, including ALLOW_MODEL_ML, which the model developer does not get.
     */
    private static final long MODEL_GOVERNOR =
            RoleActions.READ_MODEL_ML.getMask()
                    | RoleActions.ALLOW_MODEL_ML.getMask()
                    | RoleActions.CREATE_MODEL_ML.getMask()
                    | RoleActions.BUILD_MODEL_ML.getMask()
                    | RoleActions.DEPLOY_MODEL_ML.getMask()
                    | RoleActions.QUERY_MODEL_ML.getMask();

    /**
     * The same instance is passed to both the DEV and PROD entries of the model governor.
     */
    private static final BitSet MODEL_GOVERNOR_BIT_SET = toBitSet(Set.of(
            RoleActions.READ_MODEL_ML,
            RoleActions.ALLOW_MODEL_ML,
            RoleActions.CREATE_MODEL_ML,
            RoleActions.BUILD_MODEL_ML,
            RoleActions.DEPLOY_MODEL_ML,
            RoleActions.QUERY_MODEL_ML
    ));


    /**
     * Identical DEV and PROD grants: the six model actions, with no data-source or feature-set
     * actions.
     */
    public static final RoleEntity DEFAULT_MODEL_GOVERNOR = RoleEntity.builder()
            .name("Model Governor")
            .description("Model Governor Role")
            .environmentAction(
                    EnvironmentRoleEntity.builder()
                            .id("DEV")
                            .mask(MODEL_GOVERNOR)
                            .bitSetActions(MODEL_GOVERNOR_BIT_SET)
                            .build()
            )
            .environmentAction(
                    EnvironmentRoleEntity.builder()
                            .id("PROD")
                            .mask(MODEL_GOVERNOR)
                            .bitSetActions(MODEL_GOVERNOR_BIT_SET)
                            .build()
            )
            .type(RoleType.PREDEFINED)
            .build();

    /**
     * Data-source create and delete, ORed into the model developer's mask;
     * MANAGE_DATA_SOURCE_BIT_SET below is its bit-set form.
     */
    private static final long MANAGE_DATA_SOURCE =
            RoleActions.CREATE_DATASOURCE_ML.getMask()
                    | RoleActions.DELETE_DATASOURCE_ML.getMask();

    /**
     * 2 data-source actions plus 12 model, feature-set and data-source query actions, 14 in all.
     */
    private static final long MODEL_DEVELOPER =
            MANAGE_DATA_SOURCE
                    | RoleActions.READ_MODEL_ML.getMask()
                    | RoleActions.CREATE_MODEL_ML.getMask()
                    | RoleActions.BUILD_MODEL_ML.getMask()
                    | RoleActions.DEPLOY_MODEL_ML.getMask()
                    | RoleActions.QUERY_MODEL_ML.getMask()
                    | RoleActions.CREATE_FEATURESET_ML.getMask()
                    | RoleActions.QUERY_OFFLINE_FEATURESET_ML.getMask()
                    | RoleActions.QUERY_ONLINE_FEATURESET_ML.getMask()
                    | RoleActions.INVOKE_MODEL_ML.getMask()
                    | RoleActions.LOG_DATA_MODEL_ML.getMask()
                    | RoleActions.EXECUTE_MANUAL_FEATURESET_ML.getMask()
                    | RoleActions.QUERY_DATASOURCE_ML.getMask();

    private static final BitSet MANAGE_DATA_SOURCE_BIT_SET = toBitSet(Set.of(
            RoleActions.CREATE_DATASOURCE_ML,
            RoleActions.DELETE_DATASOURCE_ML
    ));

    /**
     * Mirrors MODEL_DEVELOPER: the data-source group combined with a set of the same 12 further
     * actions, so both forms list the same 14 actions. MANAGE_DATA_SOURCE_BIT_SET must stay
     * declared above, or it would still be null when this initializer runs.
     */
    private static final BitSet MODEL_DEVELOPER_BIT_SET = combine(
            MANAGE_DATA_SOURCE_BIT_SET,
            toBitSet(Set.of(
            RoleActions.READ_MODEL_ML,
            RoleActions.CREATE_MODEL_ML,
            RoleActions.BUILD_MODEL_ML,
            RoleActions.DEPLOY_MODEL_ML,
            RoleActions.QUERY_MODEL_ML,
            RoleActions.CREATE_FEATURESET_ML,
            RoleActions.QUERY_OFFLINE_FEATURESET_ML,
            RoleActions.QUERY_ONLINE_FEATURESET_ML,
            RoleActions.INVOKE_MODEL_ML,
            RoleActions.LOG_DATA_MODEL_ML,
            RoleActions.EXECUTE_MANUAL_FEATURESET_ML,
            RoleActions.QUERY_DATASOURCE_ML))
    );


    /**
     * Like the governor, DEV and PROD receive the same mask value and the same BitSet instance.
     */
    public static final RoleEntity DEFAULT_MODEL_DEVELOPER = RoleEntity.builder()
            .name("Model Developer")
            .description("Model Developer Role")
            .environmentAction(
                    EnvironmentRoleEntity.builder()
                            .id("DEV")
                            .mask(MODEL_DEVELOPER)
                            .bitSetActions(MODEL_DEVELOPER_BIT_SET)
                            .build()
            )
            .environmentAction(
                    EnvironmentRoleEntity.builder()
                            .id("PROD")
                            .mask(MODEL_DEVELOPER)
                            .bitSetActions(MODEL_DEVELOPER_BIT_SET)
                            .build()
            )
            .type(RoleType.PREDEFINED)
            .build();

    /**
     * Returns a copy, so a caller can change the result without altering the shared field or the
     * bit sets held by PROJECT_ADMIN.
     */
    public static BitSet getProjectAdminBitSetWithoutManageRoles() {
        // clone returns Object, hence the cast; BitSet.clone yields a new BitSet equal to the
        // field.
        return (BitSet) projectAdminBitSetWithoutManageRoles.clone();
    }

    /**
     * Nine roles, with the deprecated application admin in seventh place. The list is declared
     * after every role; a role declared below it would still be null here, and List.of would then
     * throw NullPointerException during class initialization.
     */
    public static final List<RoleEntity> LEGACY_CANNED_ROLES = List.of(
            DEFAULT_DEVELOPER,
            DEFAULT_CONTRIBUTOR,
            DEFAULT_VIEWER,
            DEFAULT_RELEASER,
            DEFAULT_SECURITY_MANAGER,
            PROJECT_ADMIN,
            DEFAULT_APPLICATION_ADMIN,
            DEFAULT_MODEL_GOVERNOR,
            DEFAULT_MODEL_DEVELOPER
    );

    /**
     * The same nine roles in the same order as the legacy list, except that
     * DEFAULT_APPTRUST_MANAGER replaces DEFAULT_APPLICATION_ADMIN. List.of makes both lists
     * unmodifiable.
     */
    public static final List<RoleEntity> CANNED_ROLES = List.of(
            DEFAULT_DEVELOPER,
            DEFAULT_CONTRIBUTOR,
            DEFAULT_VIEWER,
            DEFAULT_RELEASER,
            DEFAULT_SECURITY_MANAGER,
            PROJECT_ADMIN,
            DEFAULT_APPTRUST_MANAGER,
            DEFAULT_MODEL_GOVERNOR,
            DEFAULT_MODEL_DEVELOPER
    );
}
