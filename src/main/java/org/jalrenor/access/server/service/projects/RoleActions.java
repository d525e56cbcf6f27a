package org.jalrenor.access.server.service.projects;

/**
 * Project role actions. The bit position is the action's index in a role's action bit set
 * (bitSetActions) and must never change, since stored bit sets are read by it. Positions 0-63 also
 * have a legacy long mask (1L << position); later actions exist only in the bit set and have mask 0.
 */
public enum RoleActions {
    // Repositories
    READ_REPOSITORY(0),
    ANNOTATE_REPOSITORY(1),
    DEPLOY_CACHE_REPOSITORY(2),
    DELETE_OVERWRITE_REPOSITORY(3),
    MANAGE_XRAY_MD_REPOSITORY(4),
    // Release bundles
    READ_RELEASE_BUNDLE(5),
    ANNOTATE_RELEASE_BUNDLE(6),
    CREATE_RELEASE_BUNDLE(7),
    DISTRIBUTE_RELEASE_BUNDLE(8),
    DELETE_RELEASE_BUNDLE(9),
    MANAGE_XRAY_MD_RELEASE_BUNDLE(10),
    // Builds
    READ_BUILD(11),
    ANNOTATE_BUILD(12),
    DEPLOY_BUILD(13),
    DELETE_BUILD(14),
    MANAGE_XRAY_MD_BUILD(15),
    // Pipelines
    READ_SOURCES_PIPELINE(16),
    TRIGGER_PIPELINE(17),
    MANAGE_INTEGRATIONS_PIPELINE(18),
    MANAGE_SOURCES_PIPELINE(19),
    MANAGE_POOLS_PIPELINE(20),
    // Security
    TRIGGER_SECURITY(21),
    ISSUES_SECURITY(22),
    LICENCES_SECURITY(23),
    REPORTS_SECURITY(24),
    WATCHES_SECURITY(25),
    POLICIES_SECURITY(26),
    RULES_SECURITY(27),
    // Project administration
    MANAGE_MEMBERS(28),
    MANAGE_RESOURCES(29),
    READ_POLICIES_SECURITY(30),
    READ_INTEGRATIONS_PIPELINE(31),
    READ_POOLS_PIPELINE(32),
    // Destinations
    DISTRIBUTE_DESTINATION(33),
    DELETE_DESTINATION(34),
    // Applications
    PROMOTE_APPLICATION(35),
    CREATE_APPLICATION(36),
    DELETE_APPLICATION(37),
    BIND_APPLICATION(38),
    READ_APPLICATION(39),
    // Machine learning
    READ_MODEL_ML(40),
    CREATE_MODEL_ML(41),
    DELETE_MODEL_ML(42),
    BUILD_MODEL_ML(43),
    DEPLOY_MODEL_ML(44),
    INVOKE_MODEL_ML(45),
    QUERY_MODEL_ML(46),
    LOG_DATA_MODEL_ML(47),
    READ_FEATURESET_ML(48),
    CREATE_FEATURESET_ML(49),
    DELETE_FEATURESET_ML(50),
    QUERY_OFFLINE_FEATURESET_ML(51),
    QUERY_ONLINE_FEATURESET_ML(52),
    EXECUTE_MANUAL_FEATURESET_ML(53),
    READ_DATASOURCE_ML(54),
    CREATE_DATASOURCE_ML(55),
    DELETE_DATASOURCE_ML(56),
    QUERY_DATASOURCE_ML(57),
    READ_SECRET_ML(58),
    CREATE_SECRET_ML(59),
    DELETE_SECRET_ML(60),
    MANAGE_RUNTIME_ENV_ML(61),
    ALLOW_MODEL_ML(62),
    // Application versions (bit set only from here on)
    READ_APPLICATION_VERSION(64),
    CREATE_APPLICATION_VERSION(65),
    ANNOTATE_APPLICATION_VERSION(66),
    DELETE_APPLICATION_VERSION(67),
    PROMOTE_APPLICATION_VERSION(68),
    // AppTrust policies
    READ_APPTRUST_POLICY(69),
    CREATE_APPTRUST_POLICY(70),
    DELETE_APPTRUST_POLICY(71),
    // Repository management by project admins
    MANAGE_REMOTE_REPOSITORY_RESOURCE(72),
    RELEASE_APPLICATION_VERSION(73),
    CREATE_LOCAL_REPO(74),
    DELETE_LOCAL_REPO(75),
    CREATE_REMOTE_REPO(76),
    DELETE_REMOTE_REPO(77),
    CREATE_VIRTUAL_REPO(78),
    DELETE_VIRTUAL_REPO(79);

    private final long bitPosition;
    private final long mask;

    RoleActions(long bitPosition) {
        this.bitPosition = bitPosition;
        this.mask = bitPosition < Long.SIZE ? 1L << bitPosition : 0L;
    }

    public long getBitPosition() {
        return bitPosition;
    }

    public long getMask() {
        return mask;
    }
}
