/*
 * Sends local sync changes to other access servers over the sync bus and applies incoming changes
 * through per-type appliers. Until a ReadyForPropagationEvent arrives, changes from onSyncChange
 * and onSecurityChanges are buffered. That event sets a flag under a write lock and then replays
 * the buffer; after that, changes are published at once. Incoming changes arrive through the
 * single "sync" RPC handler, which drops changes older than the last applied time for their type
 * minus a configured tolerance. A server that misses a change is either logged or causes an
 * IllegalStateException, depending on whether topology is external.
 */
package org.jalrenor.access.server.service.communication.sync;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.server.model.Server;
import org.jalrenor.access.server.service.affected.entities.AffectedEntities;
import org.jalrenor.access.server.service.affected.entities.AffectedEntitiesExtractor;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.security.SecurityChanges;
import org.jalrenor.app.server.service.communication.sync.RpcHandler;
import org.jalrenor.app.server.service.communication.sync.SyncApplier;
import org.jalrenor.app.server.service.communication.sync.SyncChange;
import org.jalrenor.app.server.service.communication.sync.SyncChangeType;
import org.jalrenor.app.server.service.communication.sync.SyncService;
import org.jalrenor.app.server.service.communication.sync.adapter.SyncBusAdapter;
import org.jalrenor.common.ClockUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service("syncService")
@Slf4j
public class SyncServiceImpl implements SyncService {

    /**
     * Milliseconds ahead of local time below which a future-dated change is logged at debug rather
     * than warn.
     */
    private static final int MIN_PRINT_WARN_FUTURE_TIME = 150;
    private final AccessInternalConfigurationService configurationService;
    private final Map<SyncChangeType, SyncApplier> allAppliers;
    /**
     * Last applied change time per type, seeded with construction time, so changes older than
     * startup minus the tolerance are skipped.
     */
    private final Map<SyncChangeType, Long> timestamps;
    private final SyncBusAdapter<Server> syncBusAdapter;
    /**
     * Synchronized because onSyncChange adds while holding only the shared read lock, so several
     * threads may add at once.
     */
    private final List<SyncChange> preHealthySyncChanges = Collections.synchronizedList(Lists.newArrayList());
    /**
     * Written only under the write lock and read under the read lock in onSyncChange.
     */
    private boolean readyForPropagation = false;
    private final ReadWriteLock propagationReadyRWLock = new ReentrantReadWriteLock();

    @Autowired
    public SyncServiceImpl(AccessInternalConfigurationService configurationService,
                           List<SyncApplier> appliers, SyncBusAdapter<Server> syncBusAdapter) {
        this.configurationService = configurationService;

        // Collectors.toMap throws IllegalStateException if two appliers report the same type,
        // which fails bean creation.
        this.allAppliers = appliers.stream()
                .map(applier -> Pair.of(applier.getType(), applier))
                .collect(Collectors.toMap(Pair::getLeft, Pair::getRight));

        this.timestamps = appliers.stream()
                .map(SyncApplier::getType)
                .collect(Collectors.toMap(Function.identity(), k -> ClockUtils.epochMillis()));
        this.syncBusAdapter = syncBusAdapter;
    }

    @EventListener(SyncChange.class)
    @Override
    public void onSyncChange(SyncChange data) {
        // The read lock makes the flag check and the add atomic with respect to
        // setReadyForPropagation: a change either enters the buffer before the flag flips and is
        // replayed, or it is published directly.
        propagationReadyRWLock.readLock().lock();
        try {
            log.trace("Got to SyncServiceImpl::onSyncChange with data: {}, readyForPropagation: {}",
                    data, readyForPropagation);
            if (readyForPropagation) {
                // An IllegalStateException from handleUnresponsiveServer propagates to the event
                // publisher; the finally block still releases the lock.
                publishChange(data);
            } else {
                preHealthySyncChanges.add(data);
            }
        } finally {
            propagationReadyRWLock.readLock().unlock();
        }
    }

    @Override
    public void publishChange(SyncChange data) {
        log.debug("Publishing change: {}", data);
        Map<Server, Boolean> servers = syncBusAdapter.publishChange(data);
        // Only servers marked false are handled. Under embedded topology the first one throws, so
        // any further failed servers in the map are not reported.
        servers.entrySet().stream()
                .filter(entry -> !entry.getValue())
                .forEach(entry -> handleUnresponsiveServer(entry.getKey()));
    }

    /**
     * Sends all buffered SyncChange events after provided ReadyForPropagationEvent event.
     * Also sets `readyForPropagation` flag declaring that all subsequent SyncChange will be published immediately.
     *
     * @param readyForPropagationEvent event signalling that changes may be propagated
     */
    @EventListener(ReadyForPropagationEvent.class)
    public void sendBufferedSyncChanges(ReadyForPropagationEvent readyForPropagationEvent) {
        log.debug("Got ReadyForPropagationEvent with timestamp: {}", readyForPropagationEvent.getTimestamp());
        // The flag flips before replay, so new changes go straight to the bus while the buffer
        // drains and may reach peers ahead of older buffered ones.
        setReadyForPropagation();
        // forEach on a synchronized list runs under the list's lock, and no adds happen once the
        // flag is set, so nothing new enters between replay and clear.
        preHealthySyncChanges.forEach(this::publishChange);
        preHealthySyncChanges.clear();
    }

    private void setReadyForPropagation() {
        propagationReadyRWLock.writeLock().lock();
        try {
            this.readyForPropagation = true;
        } finally {
            propagationReadyRWLock.writeLock().unlock();
        }
    }

    /**
     * If we couldn't propagate some entity changes to other access servers
     * - if configured to use embedded topology controller throw ISE
     * - if configured to use external topology controller log some warning
     *
     * @param server that didn't receive access server changes
     */
    private void handleUnresponsiveServer(Server server) {
        String message = String.format("Could not propagate changes to another access server: (name=%s, lastHeartBeat=%s)", server.getUniqueName(), server.getLastHeartbeat());
        // External topology only warns; with the embedded controller a missed propagation aborts
        // the call with an exception.
        boolean useExternalTopologyService = configurationService.getSystemConfiguration().getUseExternalTopology();
        if (useExternalTopologyService) {
            log.warn(message);
        } else {
            log.error(message);
            throw new IllegalStateException(message);
        }
    }

    /**
     * The SpEL condition skips changes marked internal-only, so they never reach other servers.
     */
    @EventListener(value = SecurityChanges.class, condition = "#securityChanges.internalOnly == false ")
    public void onSecurityChanges(SecurityChanges securityChanges) {
        log.debug("SyncServiceImpl::onSecurityChange with securityChanges: {}", securityChanges);

        AffectedEntities affectedEntities = AffectedEntitiesExtractor.extractAffectedEntities(
                securityChanges,
                configurationService.getConfiguration()
                        .getSecurity()
                        .getAffectedEntityExtractor()
                        .getInvalidateAllUserGroupsOnUserUpdate()
        );
        // A null result means the extractor found nothing to propagate.
        if (affectedEntities == null) {
            return;
        }

        // Routed through onSyncChange so it is buffered like any other change before readiness.
        onSyncChange(new SyncChange(AccessSyncChangeType.affectedEntities, ClockUtils.epochMillis(), affectedEntities));
    }

    @Override
    public Boolean applyChangeOnServer(SyncChange data) {
        long now = ClockUtils.epochMillis();
        if (data.getChangeTimestamp() > now) {
            logFutureTime(data, now);
        }

        Long lastTimestamp = timestamps.getOrDefault(data.getChangeType(), 0L);
        long changeTimestamp = data.getChangeTimestamp();

        int maximumFutureTimeDiffMillis = configurationService.getConfiguration()
                .getCluster().getSync().getMaximumFutureTimeDiffMillis();
        // Example: last applied 10000 and tolerance 500 give a cutoff of 9500; a change at 9400 is
        // skipped, while one at 9500 is applied.
        if (lastTimestamp - maximumFutureTimeDiffMillis > changeTimestamp) {
            log.debug("Skipping old sync from {}. Server last updated to {}", data.getChangeTimestamp(), lastTimestamp);
            return false;
        }
        log.debug("Applying sync change from {} of type {}", data.getChangeTimestamp(), data.getChangeType());

        SyncApplier applier = allAppliers.get(data.getChangeType());
        // Types with no applier are rejected and leave the timestamps map unchanged.
        if (applier == null) {
            log.info("Received unknown change type {} at {}", data.getChangeType(), data.getChangeTimestamp());
            return false;
        }

        applier.applyChange(data.getData());
        log.debug("Using applier {} to process {}", applier.getClass().getSimpleName(), data.getChangeType());

        // Stored only after the applier returns, so a throwing applier keeps the previous time;
        // because older changes within the tolerance are accepted, the stored value can move
        // backwards.
        timestamps.put(data.getChangeType(), data.getChangeTimestamp());
        return true;
    }

    @Override
    public List<RpcHandler<SyncChange>> handlers() {
        // The single handler is registered under the name "sync" and takes SyncChange payloads.
        return ImmutableList.of(getSyncFunctionDesc());
    }

    private RpcHandler<SyncChange> getSyncFunctionDesc() {
        Function<SyncChange, Boolean> syncChangeBooleanFunction = this::applyChangeOnServer;
        return new RpcHandler<>(
                syncChangeBooleanFunction,
                "sync",
                SyncChange.class);
    }

    private static void logFutureTime(SyncChange data, long now) {
        String msg = String.format("Received an update from the future : time : %d, diff : %d ! Please validate that clocks are synchronized",
                data.getChangeTimestamp(), data.getChangeTimestamp() - now);
        // Example: a change 100 ms ahead is logged at debug, while one 150 ms or more ahead is
        // logged at warn.
        if (data.getChangeTimestamp() - now < MIN_PRINT_WARN_FUTURE_TIME) {
            log.debug(msg);
        } else {
            log.warn(msg);
        }
    }

}
