/*
 * Applies cluster sync changes received from peers and forwards locally raised changes to them.
 * Each SyncApplier is indexed by its change type. A per-type timestamp, first set to construction
 * time, records the newest change applied, so older or pre-startup changes are dropped. Local
 * SyncChange events go out through the SyncBusAdapter. Incoming changes arrive through the single
 * "sync" RPC handler, which converts the request model and calls applyChangeOnServer.
 */
package org.jalrenor.access.server.service.sync;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.server.rest.resource.system.sync.SyncChangeModel;
import org.jalrenor.access.server.service.RpcHandler;
import org.jalrenor.access.util.ClockUtils;
import org.jalrenor.common.ArgUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service("syncService")
public class SyncServiceImpl implements SyncService {
    private static final Logger log = LoggerFactory.getLogger(SyncServiceImpl.class);
    private final Map<SyncChangeType, SyncApplier> allAppliers;
    private final Map<SyncChangeType, Long> timestamps;
    private SyncBusAdapter syncBusAdapter;

    @Autowired
    public <T> SyncServiceImpl(SyncBusAdapter syncBusAdapter, List<SyncApplier> appliers) {
        // Collectors.toMap throws IllegalStateException if two appliers report the same type, so
        // each change type must have exactly one applier.
        this.allAppliers = appliers.stream().map(applier -> Pair.of(applier.getType(), applier))
                .collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
        // Seeding every known type with the creation time means changes stamped before this bean
        // existed are skipped.
        this.timestamps = appliers.stream().map(SyncApplier::getType)
                .collect(Collectors.toMap(Function.identity(), k -> ClockUtils.epochMillis()));
        this.syncBusAdapter = syncBusAdapter;
    }

    @EventListener(SyncChange.class)
    public void onSyncChange(SyncChange data) {
        try {
            // The bus adapter reports failed or misconfigured peers with IllegalStateException;
            // logging it here keeps a failed publish from propagating to whoever published the
            // event.
            syncBusAdapter.publishChange(data);
        } catch (IllegalStateException e) {
            log.error(e.getMessage());
            log.debug(e.getMessage(), e);
        }
    }

    public Boolean applyChangeOnServer(SyncChange data) {
        if (data.getChangeTimestamp() > ClockUtils.epochMillis()) {
            log.warn("Received update from the future [{}]! Please validate that clocks are synchronized",
                    data.getChangeTimestamp());
        }
        Long lastTimestamp = timestamps.get(data.getChangeType());
        long changeTimestamp = data.getChangeTimestamp();
        // A change with exactly the stored timestamp is still applied: for example, with 5000
        // stored, 4999 is skipped and 5000 is applied. A type with no stored timestamp goes on to
        // the applier lookup.
        if (lastTimestamp != null && lastTimestamp > changeTimestamp) {
            log.debug("Skipping old sync from {}. Server last updated to {}",
                    data.getChangeTimestamp(), lastTimestamp);
            return false;
        }

        log.debug("Applying sync change from {} of type {}", data.getChangeTimestamp(), data.getChangeType());
        SyncApplier applier = allAppliers.get(data.getChangeType());
        // The lookup and check happen before anything changes, and the timestamp below is written
        // only after applyChange returns, so a failing applier leaves the stored time as it was
        // and the same change can be resent.
        ArgUtils.requireNonNull(applier, "Applier class is not available for " + data.getChangeType());

        // apply this change on this server
        applier.applyChange(data.getData());

        // update timestamp for future changes
        timestamps.put(data.getChangeType(), data.getChangeTimestamp());
        return true;
    }

    public List<RpcHandler> handlers() {
        List<RpcHandler> handlers = new ArrayList<>();
        RpcHandler syncHandler = getSyncFunctionDesc();
        handlers.add(syncHandler);
        return handlers;
    }

    private RpcHandler getSyncFunctionDesc() {
        Function<SyncChangeModel, Boolean> syncChangeModelBooleanFunction =
                req -> applyChangeOnServer(req.toSyncChange());
        return new RpcHandler(syncChangeModelBooleanFunction, "sync", SyncChangeModel.class);
    }
}
