package org.jalrenor.access.server.config.immutable;

/**
 * Project section: timeouts, a storage quota minimum, a role limit, a batch size, and cache and V2
 * subsections. The key project.v2.enabled-entities passes through getV2.
 */
public interface ConfigProject {
    int getConnectTimeoutMillis_2();
    int getSocketTimeoutMillis();
    long getMinStorageQuotaBytes();
    int getRoleLimit();
    int getDbBatchSize();
    ConfigProjectCache getCache();
    ConfigV2 getV2();
    boolean getMigrateBitsetActionsOnBootstrap();
}
