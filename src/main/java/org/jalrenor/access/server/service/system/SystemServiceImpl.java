/*
 * Reports this node's identity and version, and answers readiness and liveness probes. A readiness
 * call records one boolean per resource in a shared map: the bootstrap state, plus either the
 * database or the tenant registry depending on multi-tenant mode. Each check either pings the
 * resource directly or reads the cached readiness state, and the call succeeds only if every
 * recorded entry is true. Liveness reports a failure message only when the check is enabled, the
 * node is single-tenant, and the database readiness state was never triggered or has been
 * unhealthy longer than the configured number of seconds.
 */
package org.jalrenor.access.server.service.system;

import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;
import com.jalrenor.sysconf.SysConfig;

import jakarta.annotation.Nonnull;

import java.util.HashMap;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.AccessServerBootstrap;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.server.service.communication.sync.DBReadinessState;
import org.jalrenor.access.server.service.communication.sync.EtcdReadinessState;
import org.jalrenor.access.server.service.communication.sync.ReadinessService;
import org.jalrenor.access.server.service.communication.sync.ReadinessState;
import org.jalrenor.access.version.AccessVersion;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.storage.DataSourceHealthException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SystemServiceImpl implements SystemService {
    private static final String DATABASE = "database";
    private static final String ETCD = "etcd";
    private static final String ACCESS_SERVER_BOOTSTRAP = "AccessServerBootstrap";
    private static final Logger log = LoggerFactory.getLogger(SystemServiceImpl.class);

    public static final String FAIL_ON_LONG_FAILING_READINESS_ENABLED =
            "access.probes.liveness.failOnLongFailingReadiness.enabled";
    public static final String FAIL_ON_LONG_FAILING_READINESS_DURATION_SECS =
            "access.probes.liveness.failOnLongFailingReadiness.failureDurationSecs";
    public static final String READINESS_WAS_NOT_TRIGGERED = "Liveness probe cannot test readiness since readiness was not triggered";

    private final AccessNodeIdProvider accessNodeIdProvider;
    private final DBReadinessState accessDBState;
    private final EtcdReadinessState accessEtcdState;
    private final ReadinessService readinessService;
    private final AccessServerBootstrap accessServerBootstrap;
    private final SysConfig sysConfig;
    private final MultiTenantService multiTenantService;
    /**
     * Keyed by the DATABASE, ETCD and ACCESS_SERVER_BOOTSTRAP constants. Entries are overwritten
     * on each readiness call and never removed, and the map is touched only inside the
     * synchronized readiness method.
     */
    private final HashMap<String, Boolean> resourcesReadiness;

    @Autowired
    public SystemServiceImpl(AccessNodeIdProvider accessNodeIdProvider, DBReadinessState accessDBState,
                             EtcdReadinessState accessEtcdState, ReadinessService readinessService,
                             InternalAccessHome internalAccessHome, AccessServerBootstrap accessServerBootstrap,
                             MultiTenantService multiTenantService) {
        this.accessNodeIdProvider = accessNodeIdProvider;
        this.accessDBState = accessDBState;
        this.accessEtcdState = accessEtcdState;
        this.readinessService = readinessService;
        // SysConfig is captured once here, so liveness reads its keys from this instance on every
        // call.
        this.sysConfig = internalAccessHome.getSysConf();
        this.accessServerBootstrap = accessServerBootstrap;
        this.multiTenantService = multiTenantService;
        resourcesReadiness = new HashMap<>();
    }

    @Override
    public ServiceId getAccessServiceId() {
        return accessNodeIdProvider.getAccessServerId();
    }

    @Override
    public String getAccessNodeId() {
        return accessNodeIdProvider.getId();
    }

    public AccessVersion getVersion() {
        return AccessVersion.current();
    }

    @Override
    public String getAccessServerName() {
        // Returns the same node id as getAccessNodeId.
        return accessNodeIdProvider.getId();
    }

    /**
     * Pings the database synchronously. Only DataSourceHealthException is turned into false; any
     * other exception propagates to the probe caller.
     */
    private boolean databaseReadinessNoCache() {
        try {
            readinessService.pingAccessDB();
            return true;
        } catch (DataSourceHealthException e) {
            log.debug("Readiness check failed: ", e);
            return false;
        }
    }

    /**
     * Same pattern for the tenant registry: only TenantRegistryException maps to false.
     */
    private boolean etcdReadinessNoCache() {
        try {
            readinessService.pingTenantRegistry();
            return true;
        } catch (TenantRegistryException e) {
            log.debug("Etcd readiness check failed: ", e);
            return false;
        }
    }

    /**
     * Synchronized because the shared map is written by setReadinessStatus and then read by
     * allResourcesHealthy, and concurrent probes must not interleave those two steps.
     */
    public synchronized boolean readiness(boolean noCache) {
        setReadinessStatus(noCache);

        return allResourcesHealthy();
    }

    /**
     * When noCache is true, the resource is pinged now; when it is false, the cached readiness
     * state's isHealthy answer is used.
     */
    private void setReadinessStatus(boolean noCache) {
        resourcesReadiness.put(ACCESS_SERVER_BOOTSTRAP, accessServerBootstrap.isReady());
        // In multi-tenant mode the database entry is not written, so the database does not take
        // part in readiness; the tenant registry entry is written instead.
        if (!multiTenantService.isEnabled()) {
            resourcesReadiness.put(DATABASE, noCache ? databaseReadinessNoCache() : accessDBState.isHealthy());
        } else {
            resourcesReadiness.put(ETCD, noCache ? etcdReadinessNoCache() : accessEtcdState.isHealthy());
        }
    }

    public Optional<String> liveness() {
        // The check is on unless the key is explicitly set to false, because the default is true.
        if (!sysConfig.getBoolean(FAIL_ON_LONG_FAILING_READINESS_ENABLED, true)) {
            return Optional.empty();
        }
        // In multi-tenant mode liveness never fails, since only the database readiness state is
        // examined below.
        if (multiTenantService.isEnabled()) {
            return Optional.empty();
        }
        return checkLivenessByType(accessDBState);
    }

    @Nonnull
    private Optional<String> checkLivenessByType(ReadinessState readinessState) {
        // A state that was never triggered fails immediately, without regard to elapsed time.
        if (!readinessState.isTriggered()) {
            log.warn(READINESS_WAS_NOT_TRIGGERED);
            return Optional.of(READINESS_WAS_NOT_TRIGGERED);

        } else if (!readinessState.isHealthy()) {
            long lastSuccessfulPing = readinessState.getLastSuccessfulPing();
            // parameter for maximum amount of seconds to allow access server to fail readiness check
            long maxFailureDuration = sysConfig.getInt(FAIL_ON_LONG_FAILING_READINESS_DURATION_SECS, 60);

            long millisSinceLastSuccessfulPing = ClockUtils.epochMillis() - lastSuccessfulPing;
            // The conversion truncates. For example, 125,400 ms since the last successful ping
            // becomes 125 s, which exceeds the default of 60, so liveness fails.
            long secondsSinceLastSuccessfulPing = TimeUnit.SECONDS.convert(millisSinceLastSuccessfulPing, TimeUnit.MILLISECONDS);

            log.debug("{} liveness test is failing for over {} seconds", readinessState.getType(), secondsSinceLastSuccessfulPing);

            // if current failure is longer than configured acceptable failure
            if (maxFailureDuration > 0 && secondsSinceLastSuccessfulPing > maxFailureDuration) {
                return Optional.ofNullable(String.format("%s liveness failed: readiness state failed for more than %s seconds",
                        readinessState.getType(), maxFailureDuration));
            }
        }
        return Optional.empty();
    }

    private boolean allResourcesHealthy() {
        // After setReadinessStatus the map always holds the bootstrap entry plus one resource
        // entry, so a single false value makes readiness false.
        return resourcesReadiness.values().stream().allMatch(a -> a);
    }
}
