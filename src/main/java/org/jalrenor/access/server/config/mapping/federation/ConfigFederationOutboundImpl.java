/*
 * Stores the outbound federation settings as nullable fields, where null means unset and each
 * getter substitutes a built-in default when read. Setters run the numeric values through
 * ConfigArgUtils checks, named with a key built from FIELD_NAME_PREFIX, and copy incoming sets
 * into immutable sets. Callers read effective values through the getters. equals and hashCode are
 * built from those same getters, so an unset field and one set explicitly to its default compare
 * equal and hash alike.
 */
package org.jalrenor.access.server.config.mapping.federation;

import com.google.common.collect.ImmutableSet;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.jalrenor.access.server.config.immutable.federation.ConfigFederationOutbound;
import org.jalrenor.access.server.config.mutable.federation.MutableConfigFederationOutbound;
import org.jalrenor.access.server.config.mutable.federation.MutableConfigFederationServer;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.DiffAtomic;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@GenerateDiffFunction
public class ConfigFederationOutboundImpl extends ConfigImplBase<ConfigFederationOutbound>
        implements MutableConfigFederationOutbound {

    /**
     * Prefix for the names passed to the validators; for example, setBufferMaxSize reports under
     * "federation.outbound.buffer-max-size".
     */
    static final String FIELD_NAME_PREFIX = "federation.outbound.";

    /**
     * Returned by getExcludeUsers only while no set was stored; an explicitly set empty set
     * replaces it rather than falling back.
     */
    private static final ImmutableSet<String> DEFAULT_EXCLUDE_USERS = ImmutableSet.of(
            "xray", "admin", "access-admin"
    );
    /**
     * Default for getEntityTypesToSync when unset; experimental types default to the empty set
     * instead.
     */
    private static final ImmutableSet<FederationEntityType> DEFAULT_ENTITY_TYPES_TO_SYNC = ImmutableSet.of(
            FederationEntityType.users,
            FederationEntityType.groups,
            FederationEntityType.permissions,
            FederationEntityType.tokens
    );

    /**
     * Boxed so that null marks a value as unset; read these through the getters, which unbox them
     * and fill in the default.
     */
    private Integer bufferMaxSize;
    private Long dbPageSize;
    private Integer bufferWaitMillis;
    private Integer delayOnErrorMillis;
    private Integer considerStaleHours;
    private Integer maxStoredEvents;
    private Integer maximumFutureTimeDiffMillis;
    private Integer initialServerGracePeriodMillis;
    private Integer numberOfRetries;
    private Integer exponentialBackoffMultiplier;
    private Integer backoffMaxDelayMillis;
    private Integer timeoutMillis;
    private Integer socketTimeoutMillis;
    private Integer connectTimeoutMillis;
    private Boolean autoFullSyncRecoveredServers;

    @DiffAtomic
    private Float deleteStaleEventsFactor;

    @DiffAtomic
    private ImmutableSet<FederationEntityType> entityTypesToSync;

    @DiffAtomic
    private ImmutableSet<FederationEntityType> experimentalEntityTypesToSync;

    @DiffAtomic
    private ImmutableSet<ConfigFederationServerImpl> servers;

    @DiffAtomic
    private ImmutableSet<String> excludeUsers;

    @Override
    public int getBufferMaxSize() {
        return Optional.ofNullable(bufferMaxSize).orElse(100);
    }

    @Override
    public long getDbPageSize() {
        return Optional.ofNullable(dbPageSize).orElse(500L);
    }

    @Override
    public int getBufferWaitMillis() {
        // Default is 30 * 1000 = 30000 ms, that is 30 seconds.
        return Optional.ofNullable(bufferWaitMillis).orElse(30 * 1000);
    }

    @Override
    public int getTimeoutMillis() {
        // Default is 30 * 1000 / 3 = 10000 ms by integer division; the connect timeout and the
        // backoff cap use the same default.
        return Optional.ofNullable(timeoutMillis).orElse(30 * 1000 / 3);
    }

    @Override
    public int getSocketTimeoutMillis() {
        return Optional.ofNullable(socketTimeoutMillis).orElse(30 * 1000);
    }

    @Override
    public int getConnectTimeoutMillis_2() {
        return Optional.ofNullable(connectTimeoutMillis).orElse(30 * 1000 / 3);
    }

    @Override
    public int getNumberOfRetries() {
        return Optional.ofNullable(numberOfRetries).orElse(1);
    }

    @Override
    public int getBackoffMaxDelayMillis() {
        return Optional.ofNullable(backoffMaxDelayMillis).orElse(30 * 1000 / 3);
    }

    @Override
    public int getExponentialBackoffMultiplier() {
        return Optional.ofNullable(exponentialBackoffMultiplier).orElse(2);
    }

    @Override
    public int getDelayOnErrorMillis() {
        // Default is 5 * 60 * 1000 = 300000 ms, five minutes.
        return Optional.ofNullable(delayOnErrorMillis).orElse(5 * 60 * 1000);
    }

    @Override
    public int getConsiderStaleHours() {
        // Default is 7 * 24 = 168 hours, one week.
        return Optional.ofNullable(considerStaleHours).orElse(7 * 24);
    }

    @Override
    public int getMaxStoredEvents() {
        // Default -1 is the lowest value setMaxStoredEvents admits, unlike the positive defaults
        // of the other counts.
        return Optional.ofNullable(maxStoredEvents).orElse(-1);
    }

    @Override
    public int getMaximumFutureTimeDiffMillis() {
        return Optional.ofNullable(maximumFutureTimeDiffMillis).orElse(60 * 1000);
    }

    @Override
    public int getInitialServerGracePeriodMillis() {
        return Optional.ofNullable(initialServerGracePeriodMillis).orElse(1000);
    }

    @Override
    public ImmutableSet<String> getExcludeUsers() {
        // Returns the stored set itself, which is already immutable, so no copy is made here,
        // unlike getServers.
        return excludeUsers == null ? DEFAULT_EXCLUDE_USERS : excludeUsers;
    }

    @Override
    public ImmutableSet<ConfigFederationServerImpl> getServers() {
        // Builds a fresh immutable copy on each call, or returns the empty set when no servers
        // were set.
        return servers == null
                ? ImmutableSet.of()
                : ImmutableSet.copyOf(servers);
    }

    @Override
    public float getDeleteStaleEventsFactor() {
        return Optional.ofNullable(deleteStaleEventsFactor).orElse(2F);
    }

    @Override
    public boolean getAutoFullSyncRecoveredServers() {
        return Optional.ofNullable(autoFullSyncRecoveredServers).orElse(false);
    }

    @Override
    public void setServers(Set<? extends MutableConfigFederationServer> servers) {
        // A null argument clears the field so getServers yields an empty set; otherwise
        // requireType, named "federation.outbound.servers", returns elements typed as
        // ConfigFederationServerImpl, which is what lets the result be copied into the concretely
        // typed field.
        this.servers = servers == null
                ? null
                : ImmutableSet.copyOf(ConfigArgUtils.requireType(servers, ConfigFederationServerImpl.class,
                FIELD_NAME_PREFIX + "servers"));
    }

    @Override
    public ImmutableSet<FederationEntityType> getEntityTypesToSync() {
        return Optional.ofNullable(entityTypesToSync).orElse(DEFAULT_ENTITY_TYPES_TO_SYNC);
    }

    @Override
    public ImmutableSet<FederationEntityType> getExperimentalEntityTypesToSync() {
        return Optional.ofNullable(experimentalEntityTypesToSync).orElse(ImmutableSet.of());
    }

    public void setBufferWaitMillis(Integer bufferWaitMillis) {
        // Stores whatever requirePositive returns under the name
        // "federation.outbound.buffer-wait-millis"; the other numeric setters follow the same
        // pattern with their own keys.
        this.bufferWaitMillis = ConfigArgUtils.requirePositive(bufferWaitMillis, FIELD_NAME_PREFIX + "buffer-wait-millis");
    }

    public void setBufferMaxSize(Integer bufferMaxSize) {
        this.bufferMaxSize = ConfigArgUtils.requirePositive(bufferMaxSize, FIELD_NAME_PREFIX + "buffer-max-size");
    }

    public void setDbPageSize(Long dbPageSize) {
        this.dbPageSize = ConfigArgUtils.requirePositive(dbPageSize, FIELD_NAME_PREFIX + "db-page-size");
    }

    public void setDelayOnErrorMillis(Integer delayOnErrorMillis) {
        this.delayOnErrorMillis = ConfigArgUtils.requirePositive(delayOnErrorMillis, FIELD_NAME_PREFIX + "delay-on-error-millis");
    }

    public void setConsiderStaleHours(Integer considerStaleHours) {
        this.considerStaleHours = ConfigArgUtils.requirePositive(considerStaleHours, FIELD_NAME_PREFIX + "consider-stale-hours");
    }

    public void setMaxStoredEvents(Integer maxStoredEvents) {
        // Uses an explicit predicate instead of the shared positive check, so -1 and 0 pass while
        // -2 fails; the message is passed as a finished string rather than a name built from
        // FIELD_NAME_PREFIX.
        this.maxStoredEvents = ConfigArgUtils.requireSatisfies(v -> v >= -1, maxStoredEvents,
                "'outbound.federation.max-stored-events' must be >= -1");
    }

    public void setMaximumFutureTimeDiffMillis(Integer maximumFutureTimeDiffMillis) {
        this.maximumFutureTimeDiffMillis = ConfigArgUtils.requirePositive(maximumFutureTimeDiffMillis, FIELD_NAME_PREFIX + "maximum-future-time-diff-millis");
    }

    public void setInitialServerGracePeriodMillis(Integer serverGracePeriod) {
        this.initialServerGracePeriodMillis = ConfigArgUtils.requirePositive(serverGracePeriod,
                FIELD_NAME_PREFIX + "initial-server-grace-period-millis");
    }

    public void setEntityTypesToSync(Set<FederationEntityType> types) {
        // A null argument makes the getter fall back to DEFAULT_ENTITY_TYPES_TO_SYNC, while an
        // empty set is kept as given and makes the getter return an empty set.
        this.entityTypesToSync = types == null
                ? null
                : ImmutableSet.copyOf(types);
    }

    public void setExperimentalEntityTypesToSync(Set<FederationEntityType> types) {
        this.experimentalEntityTypesToSync = types == null
                ? null
                : ImmutableSet.copyOf(types);
    }

    public void setExcludeUsers(Set<String> excludeUsers) {
        this.excludeUsers = excludeUsers == null
                ? null
                : ImmutableSet.copyOf(excludeUsers);
    }

    public void setNumberOfRetries(Integer numberOfRetries) {
        this.numberOfRetries = ConfigArgUtils.requirePositive(numberOfRetries, FIELD_NAME_PREFIX + "number-of-retries");
    }

    public void setExponentialBackoffMultiplier(Integer exponentialBackoffMultiplier) {
        this.exponentialBackoffMultiplier = ConfigArgUtils.requirePositive(exponentialBackoffMultiplier, FIELD_NAME_PREFIX + "exponential-backoff-multiplier");
    }

    public void setTimeoutMillis(Integer timeoutMillis) {
        // Timeouts and the backoff cap go through requireNonNegative, whereas the counts and
        // intervals above go through requirePositive.
        this.timeoutMillis = ConfigArgUtils.requireNonNegative(timeoutMillis, FIELD_NAME_PREFIX + "timeout-millis");
    }

    public void setSocketTimeoutMillis(Integer socketTimeoutMillis) {
        this.socketTimeoutMillis = ConfigArgUtils.requireNonNegative(socketTimeoutMillis, FIELD_NAME_PREFIX + "socket-timeout-millis");
    }

    public void setConnectTimeoutMillis(Integer connectTimeoutMillis) {
        this.connectTimeoutMillis = ConfigArgUtils.requireNonNegative(connectTimeoutMillis, FIELD_NAME_PREFIX + "connect-timeout-millis");
    }

    public void setBackoffMaxDelayMillis(Integer backoffMaxDelayMillis) {
        this.backoffMaxDelayMillis = ConfigArgUtils.requireNonNegative(backoffMaxDelayMillis, FIELD_NAME_PREFIX + "backoff-max-delay-millis");
    }

    public Set<FederationEntityType> helperConcreteEntityTypesToSync() {
        // Returns the raw field, so it yields null when nothing was set, unlike
        // getEntityTypesToSync, which falls back to the defaults; this lets a caller tell an unset
        // value from an explicit set equal to the default.
        return entityTypesToSync;
    }

    public void setDeleteStaleEventsFactor(Float factor) {
        this.deleteStaleEventsFactor = ConfigArgUtils.requirePositive(factor, FIELD_NAME_PREFIX + "delete-stale-events-factor");
    }

    public void setAutoFullSyncRecoveredServers(Boolean autoFullSyncRecoveredServers) {
        // Null is stored as false rather than left unset, so after this call the field is never
        // null; the getter's default is false as well, so reads are unchanged.
        this.autoFullSyncRecoveredServers = Optional.ofNullable(autoFullSyncRecoveredServers).orElse(false);
    }

    // Compares effective values (defaults applied), not the raw nullable fields.
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ConfigFederationOutboundImpl other)) {
            return false;
        }
        if (!other.canEqual(this)) {
            return false;
        }
        // With defaults applied, an instance whose bufferMaxSize is null and one holding 100 both
        // read 100 and match. The float goes through Float.compare, so two NaN factors match while
        // 0.0 and -0.0 do not.
        return getBufferMaxSize() == other.getBufferMaxSize()
                && getDbPageSize() == other.getDbPageSize()
                && getBufferWaitMillis() == other.getBufferWaitMillis()
                && getDelayOnErrorMillis() == other.getDelayOnErrorMillis()
                && getConsiderStaleHours() == other.getConsiderStaleHours()
                && getMaxStoredEvents() == other.getMaxStoredEvents()
                && getMaximumFutureTimeDiffMillis() == other.getMaximumFutureTimeDiffMillis()
                && getInitialServerGracePeriodMillis() == other.getInitialServerGracePeriodMillis()
                && getNumberOfRetries() == other.getNumberOfRetries()
                && getExponentialBackoffMultiplier() == other.getExponentialBackoffMultiplier()
                && getBackoffMaxDelayMillis() == other.getBackoffMaxDelayMillis()
                && getTimeoutMillis() == other.getTimeoutMillis()
                && getSocketTimeoutMillis() == other.getSocketTimeoutMillis()
                && getConnectTimeoutMillis_2() == other.getConnectTimeoutMillis_2()
                && getAutoFullSyncRecoveredServers() == other.getAutoFullSyncRecoveredServers()
                && Float.compare(getDeleteStaleEventsFactor(), other.getDeleteStaleEventsFactor()) == 0
                && Objects.equals(getEntityTypesToSync(), other.getEntityTypesToSync())
                && Objects.equals(getExperimentalEntityTypesToSync(), other.getExperimentalEntityTypesToSync())
                && Objects.equals(getServers(), other.getServers())
                && Objects.equals(getExcludeUsers(), other.getExcludeUsers());
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ConfigFederationOutboundImpl;
    }

    @Override
    public int hashCode() {
        final int prime = 59;
        int result = 1;
        // Each term uses the same effective getters as equals, which keeps equal instances hashing
        // alike even when one of them has unset fields.
        result = result * prime + getBufferMaxSize();
        long pageSize = getDbPageSize();
        // Folds the 64-bit page size into an int: >>> binds tighter than ^, so the high 32 bits
        // are XORed onto the low ones. For the default 500, the high half is zero and the term is
        // 500.
        result = result * prime + (int) (pageSize >>> 32 ^ pageSize);
        result = result * prime + getBufferWaitMillis();
        result = result * prime + getDelayOnErrorMillis();
        result = result * prime + getConsiderStaleHours();
        result = result * prime + getMaxStoredEvents();
        result = result * prime + getMaximumFutureTimeDiffMillis();
        result = result * prime + getInitialServerGracePeriodMillis();
        result = result * prime + getNumberOfRetries();
        result = result * prime + getExponentialBackoffMultiplier();
        result = result * prime + getBackoffMaxDelayMillis();
        result = result * prime + getTimeoutMillis();
        result = result * prime + getSocketTimeoutMillis();
        result = result * prime + getConnectTimeoutMillis_2();
        // Fixed constants stand in for true and false so that the boolean still contributes to the
        // hash.
        result = result * prime + (getAutoFullSyncRecoveredServers() ? 79 : 97);
        // floatToIntBits agrees with the Float.compare test in equals, so factors that match there
        // also hash alike.
        result = result * prime + Float.floatToIntBits(getDeleteStaleEventsFactor());
        Object entityTypes = getEntityTypesToSync();
        result = result * prime + (entityTypes == null ? 43 : entityTypes.hashCode());
        Object experimentalEntityTypes = getExperimentalEntityTypesToSync();
        result = result * prime + (experimentalEntityTypes == null ? 43 : experimentalEntityTypes.hashCode());
        Object serverSet = getServers();
        result = result * prime + (serverSet == null ? 43 : serverSet.hashCode());
        Object excludedUsers = getExcludeUsers();
        result = result * prime + (excludedUsers == null ? 43 : excludedUsers.hashCode());
        return result;
    }
}
