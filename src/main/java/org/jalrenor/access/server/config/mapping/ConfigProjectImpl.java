/*
 * Stores project settings as nullable wrappers and resolves defaults on read. Each numeric or flag
 * getter returns its field when set and a fixed fallback otherwise, so these getters never return
 * null. Numeric setters pass their input through ConfigArgUtils together with the setting's
 * property key, while the cache and V2 groups are final nested objects edited in place.
 */
package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.ConfigProject;
import org.jalrenor.access.server.config.mutable.MutableConfigProject;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

/**
 * Project settings: limits, the project cache, the V2 model switches and the timeouts of calls to the other
 * services about projects. Each getter supplies a default while its field is unset.
 */
@GenerateDiffFunction
@EqualsAndHashCode(callSuper = false)
public class ConfigProjectImpl extends ConfigImplBase<ConfigProject> implements MutableConfigProject {
    private Integer bidiTimeoutMillis;
    private Integer connectTimeoutMillis;
    private Integer socketTimeoutMillis;
    private Long minStorageQuotaBytes;
    private Integer roleLimit;
    private Integer dbBatchSize;
    private Boolean migrateBitsetActionsOnBootstrap;

    /**
     * Final and created with the instance, so getCache, and getV2 for the field below, always hand
     * back the same objects to be edited in place.
     */
    private final ConfigProjectCacheImpl cache = new ConfigProjectCacheImpl();

    private final ConfigV2Impl v2 = new ConfigV2Impl();

    public int getBidiTimeoutMillis() {
        // An unset value gives 30_000 ms, which is 30 seconds.
        return Optional.ofNullable(bidiTimeoutMillis).orElse(30_000);
    }

    /**
     * This is not an interface override. It delegates to getConnectTimeoutMillis_2, so both names
     * return the same value, 10_000 ms when unset.
     */
    public int getConnectTimeoutMillis() {
        return getConnectTimeoutMillis_2();
    }

    @Override
    public int getConnectTimeoutMillis_2() {
        return Optional.ofNullable(connectTimeoutMillis).orElse(10_000);
    }

    @Override
    public int getSocketTimeoutMillis() {
        return Optional.ofNullable(socketTimeoutMillis).orElse(10_000);
    }

    /**
     * With no value set, the fallback is 1024 × 1024 × 1024 = 1_073_741_824 bytes.
     */
    @Override
    public long getMinStorageQuotaBytes() {
        // 1 GiB
        return Optional.ofNullable(minStorageQuotaBytes).orElse(1024L * 1024 * 1024);
    }

    @Override
    public int getRoleLimit() {
        // An unset limit resolves to 30.
        return Optional.ofNullable(roleLimit).orElse(30);
    }

    @Override
    public int getDbBatchSize() {
        // An unset batch size resolves to 100.
        return Optional.ofNullable(dbBatchSize).orElse(100);
    }

    /**
     * Whether the start-up brings the stored role actions to the current bit set.
     */
    @Override
    public boolean getMigrateBitsetActionsOnBootstrap() {
        // Null resolves to true, so only an explicit false turns the migration off.
        return Optional.ofNullable(migrateBitsetActionsOnBootstrap).orElse(true);
    }

    /**
     * Unlike the numeric setters, this one applies no check, and passing null brings back the
     * default of true.
     */
    public void setMigrateBitsetActionsOnBootstrap(Boolean migrateBitsetActionsOnBootstrap) {
        this.migrateBitsetActionsOnBootstrap = migrateBitsetActionsOnBootstrap;
    }

    @Override
    public ConfigProjectCacheImpl getCache() {
        return cache;
    }

    @Override
    public ConfigV2Impl getV2() {
        return v2;
    }

    public void setBidiTimeoutMillis(Integer bidiTimeoutMillis) {
        // Goes through requirePositive with its property key. The three timeouts and the batch
        // size use this check, while the quota and role limit use requireNonNegative.
        this.bidiTimeoutMillis = ConfigArgUtils.requirePositive(bidiTimeoutMillis, "project.bidi-timeout-millis");
    }

    public void setConnectTimeoutMillis(Integer connectTimeoutMillis) {
        this.connectTimeoutMillis = ConfigArgUtils.requirePositive(connectTimeoutMillis, "project.connect-timeout-millis");
    }

    public void setSocketTimeoutMillis(Integer socketTimeoutMillis) {
        this.socketTimeoutMillis = ConfigArgUtils.requirePositive(socketTimeoutMillis, "project.socket-timeout-millis");
    }

    public void setMinStorageQuotaBytes(Long minStorageQuotaBytes) {
        // Uses the non-negative check, where the timeouts and batch size use the positive one.
        this.minStorageQuotaBytes = ConfigArgUtils.requireNonNegative(minStorageQuotaBytes, "project.min-storage-quota-bytes");
    }

    public void setRoleLimit(Integer roleLimit) {
        this.roleLimit = ConfigArgUtils.requireNonNegative(roleLimit, "project.role-limit");
    }

    public void setDbBatchSize(Integer dbBatchSize) {
        this.dbBatchSize = ConfigArgUtils.requirePositive(dbBatchSize, "project.db-batch-size");
    }
}
