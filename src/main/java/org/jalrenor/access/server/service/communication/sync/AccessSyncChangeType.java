/*
 * Names the sync change types the access server uses. Each one is a plain SyncChangeType whose
 * name string matches its field name. Code elsewhere compares or sends these shared instances.
 */
package org.jalrenor.access.server.service.communication.sync;

import org.jalrenor.app.server.service.communication.sync.SyncChangeType;

/**
 * The class is abstract and its constructor is private, so it is never instantiated and only holds
 * these constants.
 */
public abstract class AccessSyncChangeType extends SyncChangeType {

    /**
     * These cover cache invalidation for users, groups and permissions, changes of token and TLS
     * root keys and certificates, and affected entities.
     */
    public static final SyncChangeType userCacheInvalidate = new SyncChangeType("userCacheInvalidate");
    public static final SyncChangeType groupCacheInvalidate = new SyncChangeType("groupCacheInvalidate");
    public static final SyncChangeType permissionsCacheInvalidate = new SyncChangeType("permissionsCacheInvalidate");
    public static final SyncChangeType tokenRootKeyAndCertChange = new SyncChangeType("tokenRootKeyAndCertChange");
    public static final SyncChangeType hybridTokenCertChange = new SyncChangeType("hybridTokenCertChange");
    public static final SyncChangeType tlsRootKeyAndCertChange = new SyncChangeType("tlsRootKeyAndCertChange");
    public static final SyncChangeType affectedEntities = new SyncChangeType("affectedEntities");

    /**
     * These cover platform and project configuration, the project admin cache, key and certificate
     * changes, and import and post-delete processing.
     */
    public static final SyncChangeType platformConfiguration = new SyncChangeType("platformConfiguration");
    public static final SyncChangeType projectConfiguration = new SyncChangeType("projectConfiguration");
    public static final SyncChangeType projectConfigurations = new SyncChangeType("projectConfigurations");
    public static final SyncChangeType projectAdminCacheInvalidate = new SyncChangeType("projectAdminCacheInvalidate");
    public static final SyncChangeType keyAndCertChange = new SyncChangeType("keyAndCertChange");
    public static final SyncChangeType postImportEntity = new SyncChangeType("postImportEntity");
    public static final SyncChangeType importEnd = new SyncChangeType("importEnd");
    public static final SyncChangeType mtPostDeleteProcess = new SyncChangeType("mtPostDeleteProcess");

    private AccessSyncChangeType(String name) {
        super(name);
    }

}
