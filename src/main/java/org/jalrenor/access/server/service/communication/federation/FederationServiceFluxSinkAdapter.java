/*
 * Moves federation changes from producers to peer servers through Reactor fluxes whose sinks live
 * in the shared `sinks` map. The default sink (key "*") filters each incoming batch, saves every
 * change to the DB with `defaultSaveToDb`, buffers the changes, and hands each batch to a
 * per-server sink keyed by the bare server name. Each per-server flux re-buffers on an interval,
 * applies per-server filters, publishes through `FederationBusAdapter`, re-queues failed batches
 * until the server goes stale, and deletes finished changes from the DB. Full broadcasts use a
 * separate sink per server (name plus "-broadcast") that publishes without DB persistence or
 * retry. A sink is removed from the map when its work is done, when it fails or when it times out,
 * and the single-thread scheduler completes it later, so the next caller gets a fresh flux.
 */
package org.jalrenor.access.server.service.communication.federation;

import com.google.common.collect.ImmutableSet;

import io.jaegertracing.internal.JaegerTracer;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.mutable.Mutable;
import org.apache.commons.lang3.mutable.MutableObject;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.config.immutable.federation.ConfigFederationOutbound;
import org.jalrenor.access.server.config.mapping.federation.ConfigGroupsFiltersImpl;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.service.communication.federation.filter.ExcludePermissionActionsServerFilter;
import org.jalrenor.access.server.service.communication.federation.filter.FederationFilter;
import org.jalrenor.access.server.service.communication.federation.filter.ServerFederationFilter;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.db.FederationEventStorageService;
import org.jalrenor.access.server.service.metrics.FeatureAdoptionMetricsService;
import org.jalrenor.access.server.service.server.FederationGroupFilters;
import org.jalrenor.access.server.service.server.FederationServer;
import org.jalrenor.access.server.service.server.FederationServersService;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.opentracing.OpenTracerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import reactor.core.publisher.Flux;
import reactor.core.publisher.FluxSink;
import reactor.core.publisher.Mono;
import reactor.core.publisher.SignalType;

class FederationServiceFluxSinkAdapter {
    private static final Logger log = LoggerFactory.getLogger(FederationServiceFluxSinkAdapter.class);

    /**
     * Lookback window used by `isServerAlive`: the last-event query is made from the current time
     * minus ten minutes.
     */
    private static final long LAST_EVENT_BUFFER = TimeUnit.MINUTES.toMillis(10);
    /**
     * Slack added to buffer waits when building timeouts, so a flux does not time out right at the
     * moment its buffer would flush.
     */
    private static final long TIMEOUT_BUFFER_MILLIS = 200L;
    private static final String DEFAULT_KEY = "*";
    private static final String SYNC_ACTION = "sync";
    public static final String BROADCAST_ACTION = "full_sync";
    /**
     * Keeps broadcast keys apart from per-server keys, which use the bare server name, so a
     * broadcast and a regular sync to the same server can run side by side.
     */
    private static final String BROADCAST_SUFFIX = "-broadcast";
    public static final String FEDERATION_FEATURE = "federation";

    private final FederationBusAdapter federationBusAdapter;
    private final AccessInternalConfigurationService configurationService;
    private final FederationServersService federationServersService;
    private final Function<FederationChange, Long> defaultSaveToDb;
    private final Consumer<FederationChange> defaultDeleteFromDb;
    private final FederationEventStorageService federationEventStorageService;
    private final List<FederationFilter> federationFilters;
    private final List<ServerFederationFilter> serverFederationFilters;
    private final ExcludePermissionActionsServerFilter excludePermissionActionsServerFilter;
    /**
     * Holds the active sinks, keyed by "*", by server name, or by server name plus suffix. An
     * entry means that flux is still accepting changes. Removing it makes the next
     * `computeIfAbsent` build a new flux.
     */
    private final Map<String, FluxSink<List<FederationChange>>> sinks = new ConcurrentHashMap<>();
    private final ScheduledExecutorService scheduler;
    private final FeatureAdoptionMetricsService featureAdoptionMetricsService;

    FederationServiceFluxSinkAdapter(
            FederationBusAdapter federationBusAdapter,
            AccessInternalConfigurationService configurationService,
            FederationServersService federationServersService,
            Function<FederationChange, Long> defaultSaveToDb,
            Consumer<FederationChange> defaultDeleteFromDb,
            FederationEventStorageService federationEventStorageService,
            List<FederationFilter> federationFilters,
            List<ServerFederationFilter> serverFederationFilters,
            ExcludePermissionActionsServerFilter excludePermissionActionsServerFilter,
            FeatureAdoptionMetricsService featureAdoptionMetricsService) {
        this.federationBusAdapter = federationBusAdapter;
        this.configurationService = configurationService;
        this.federationServersService = federationServersService;
        this.defaultSaveToDb = defaultSaveToDb;
        this.defaultDeleteFromDb = defaultDeleteFromDb;
        this.federationEventStorageService = federationEventStorageService;
        this.federationFilters = federationFilters;
        this.serverFederationFilters = serverFederationFilters;
        this.excludePermissionActionsServerFilter = excludePermissionActionsServerFilter;
        // One thread runs all the delayed `complete()` calls scheduled by
        // `completeAfterGracePeriod`.
        this.scheduler = Executors.newScheduledThreadPool(1);
        this.featureAdoptionMetricsService = featureAdoptionMetricsService;
    }

    /**
     * Returns the shared default sink. It is created with the server list that exists at the time
     * of creation, so servers added later are only reached once this sink has been removed and
     * rebuilt.
     */
    FluxSink<List<FederationChange>> getOrCreateDefaultSink() {
        return getOrCreateDefaultSink(DEFAULT_KEY);
    }

    /**
     * True while a broadcast sink for the server is registered. The key is cleared by
     * `completeBroadcast`, by an empty or invalid batch, or by a flux error.
     */
    boolean isBroadcastRunning(String serverName) {
        return sinks.containsKey(serverName + BROADCAST_SUFFIX) && sinks.get(serverName + BROADCAST_SUFFIX) != null;
    }

    FluxSink<List<FederationChange>> createOrGetFullBroadcastSink(FederationServer server) {
        // `computeIfAbsent` stores nothing when the factory returns null, so an inactive server
        // gets null back and leaves no entry behind.
        return sinks.computeIfAbsent(server.getName() + BROADCAST_SUFFIX, k -> newBroadcastSink(server));
    }

    private FluxSink<List<FederationChange>> newBroadcastSink(FederationServer server) {
        if (server == null || !server.getActive()) {
            return null;
        }
        ConfigFederationOutbound config = configurationService.getConfiguration().getFederation().getOutbound();
        // `Flux.create` passes its sink to `setValue` when the chain is subscribed. The
        // `subscribe()` call below does this synchronously, so the value is set before the method
        // returns.
        Mutable<FluxSink<List<FederationChange>>> mutableSink = new MutableObject<>();

        // handle all changes as in default handler
        int batchSize = (int) config.getDbPageSize();
        // The outbound settings are read once. Later configuration changes do not affect a flux
        // that is already running.
        long bufferWaitMillis = config.getBufferWaitMillis();
        int initialServerGracePeriodMillis = config.getInitialServerGracePeriodMillis();
        // Creation time, used at completion to report the full broadcast duration.
        long start = ClockUtils.epochMillis();

        log.info("Creating full broadcast flux to server {} with {} initial delay, {} buffer size and {} buffer duration",
                server.getName(), initialServerGracePeriodMillis, batchSize, bufferWaitMillis);
        // `timeout(Duration)` applies between every pair of elements. For example, a 1000 ms grace
        // period and a 500 ms buffer wait give 1700 ms of silence before a `TimeoutException` ends
        // the broadcast. `delaySequence` holds the whole stream back by the grace period. Batches
        // are then cut at `dbPageSize` changes or after `bufferWaitMillis`, whichever comes first,
        // and batches left empty by the server filters are dropped.
        Flux.<List<FederationChange>>create(mutableSink::setValue)
                .log("flux.broadcast." + server.getName(), Level.FINE)
                .timeout(Duration.ofMillis(initialServerGracePeriodMillis + bufferWaitMillis + TIMEOUT_BUFFER_MILLIS))

                // flatten to single changes
                .flatMap(Flux::fromIterable)
                .checkpoint("Pre filtering")

                // filter out changes without data
                .filter(federationChange -> federationChange.getData() != null)

                // apply the global federation filters
                .filter(this::shouldSyncChange)

                .checkpoint("Pre buffering")

                // wait for initial delay
                .delaySequence(Duration.ofMillis(initialServerGracePeriodMillis))
                // apply buffering
                .bufferTimeout(batchSize, Duration.ofMillis(bufferWaitMillis))
                .filter(Objects::nonNull)
                .map(changes -> applyServerFederationFilters(changes, server.getName()))
                .filter(changes -> !changes.isEmpty())
                .checkpoint("Pre publishing")

                .publish(1)
                .autoConnect()
                .doOnComplete(() -> {
                    // The duration runs from sink creation to the completion signal, so it
                    // includes the grace delays as well as the time spent sending.
                    long now = ClockUtils.epochMillis();
                    String duration = Long.toString(now - start);
                    log.info("full broadcast to {} completed in {} ms", server.getName(), duration);
                    Map<String, String> labels = Map.of("target", server.getName(),
                            "duration", duration);
                    featureAdoptionMetricsService.trackMetricIncrease("adoption", FEDERATION_FEATURE, BROADCAST_ACTION, true, labels);
                })
                .onErrorResume(error -> {
                    // Removing the broadcast key makes `isBroadcastRunning` return false. The
                    // `true` flag tags the failure metric with the full_sync action.
                    onError(mutableSink.getValue(), () -> removeFromAvailability(server.getName() + BROADCAST_SUFFIX), error, true);
                    // The empty fallback ends the stream without an error. Because `doOnComplete`
                    // sits above this operator, a failed broadcast records only the failure
                    // metric.
                    return Mono.empty();
                })
                .subscribe(changes -> broadcastToServer(changes, server, config));
        return mutableSink.getValue();
    }

    private void broadcastToServer(List<FederationChange> changes, FederationServer server, ConfigFederationOutbound config) {
        String serverName = server.getName();
        String sinkKey = serverName + BROADCAST_SUFFIX;
        // An empty batch ends the broadcast and schedules completion of its sink.
        if (changes.isEmpty()) {
            // nothing to send: close the broadcast sink
            cleanServerSink(sinkKey);
            return;
        }
        setTraceIdForThread();
        // Staleness and the users-plus-groups pattern rule are checked again for each batch.
        // Failing either check ends the broadcast instead of sending.
        Optional<Long> lastSeen = validateServerAndGetLastSeen(server, config);
        if (lastSeen.isEmpty()) {
            cleanServerSink(sinkKey);
            return;
        }
        // after this time the server is considered stale
        long lastTimeToSend = lastSeen.get() + TimeUnit.HOURS.toMillis(config.getConsiderStaleHours());

        log.debug("Publishing {} changes to {} server", changes.size(), serverName);
        // The returned list is non-empty only when the bus reported false for this server.
        List<FederationServer> failedServers = publishToServer(server, changes, true);
        if (failedServers.isEmpty()) {
            log.debug("Finished full broadcast to server {} of changes {}", serverName, changes);
        } else if (lastTimeToSend >= ClockUtils.epochMillis()) {
            log.warn("Could not publish the following changes to server {}: {}", serverName, changes);
        } else {
            log.warn("Server {} doesn't respond and will be considered as stale", serverName);
        }
    }

    /**
     * The removal callback captures its own key, so an error or completion in this flux removes
     * only the default entry.
     */
    private FluxSink<List<FederationChange>> getOrCreateDefaultSink(String key) {
        return sinks.computeIfAbsent(key, newKey -> createSink(
                federationServersService.findAllServers(), defaultSaveToDb, defaultDeleteFromDb,
                () -> removeFromAvailability(newKey)));
    }

    /**
     * Returns the removed sink, or null if the key was absent. Callers use this to decide whether
     * they own the completion.
     */
    private FluxSink<List<FederationChange>> removeFromAvailability(String key) {
        log.debug("removed from availability '{}' sink", key);
        return sinks.remove(key);
    }

    /**
     * Marks the end of a broadcast. The sink's completion is scheduled rather than immediate, so
     * batches already buffered can still be sent.
     */
    public void completeBroadcast(String serverName) {
        log.debug("Scheduling broadcast complete signal for server {}", serverName);
        cleanServerSink(serverName + BROADCAST_SUFFIX);
    }

    /**
     * Clean sink by Key (server for broadcast)
     */
    void cleanServerSink(String key) {
        // `ConcurrentHashMap.remove` returns the sink to only one caller, so concurrent clean-ups
        // schedule completion once.
        FluxSink<List<FederationChange>> oldValue = removeFromAvailability(key);
        if (oldValue != null) {
            completeAfterGracePeriod(oldValue);
        }
    }

    private FluxSink<List<FederationChange>> createSink(@Nonnull List<FederationServer> servers,
            @Nonnull Function<FederationChange, Long> saveToDb, @Nonnull Consumer<FederationChange> deleteFromDb,
            @Nonnull Runnable removeFromAvailability) {
        ConfigFederationOutbound config = configurationService.getConfiguration().getFederation().getOutbound();
        Mutable<FluxSink<List<FederationChange>>> mutableSink = new MutableObject<>();
        // Counts outstanding deliveries, that is, changes multiplied by target sinks. It is
        // decremented as per-server sinks are disposed, and the default sink ends when it reaches
        // zero.
        AtomicInteger defaultSinkChangesServersCount = new AtomicInteger();
        log.debug("Creating new default sink for {} federation servers {}", servers.size(), servers);

        // `timeout(Mono.delay(...))` limits only the wait for the first change. If nothing passes
        // the filters within `bufferWaitMillis` plus 200 ms, the sink errors out and is removed.
        // Once a change has arrived, the stream has no timeout. Each change is saved before
        // buffering, and the returned id is carried in a new `FederationChange`.
        Flux.<List<FederationChange>>create(mutableSink::setValue)
                .log("flux.default", Level.FINE)
                .flatMap(Flux::fromIterable)
                .checkpoint("Pre filtering")
                .filter(federationChange -> federationChange.getData() != null)

                // apply the global federation filters
                .filter(this::shouldSyncChange)

                .timeout(Mono.delay(Duration.ofMillis(config.getBufferWaitMillis() + TIMEOUT_BUFFER_MILLIS)))
                // save each change to the DB and keep its id
                .map(change -> new FederationChange(saveToDb.apply(change), change))
                .checkpoint("Post saving to db")

                .bufferTimeout(config.getBufferMaxSize(), Duration.ofMillis(config.getBufferWaitMillis()))
                .checkpoint("Pre publishing")

                .publish()
                .autoConnect(1)
                .doOnComplete(() -> {
                    // Records a successful sync adoption when the default flux completes normally.
                    featureAdoptionMetricsService.trackMetricIncrease("adoption", FEDERATION_FEATURE, SYNC_ACTION, true, Collections.emptyMap());
                })
                .onErrorResume(error -> {
                    // The runnable removes the "*" key, and the error is then swallowed by the
                    // empty fallback.
                    onError(mutableSink.getValue(), removeFromAvailability, error, false);
                    return Mono.empty();
                })

                .subscribe(changes -> publishToServersFlux(servers, deleteFromDb, removeFromAvailability, mutableSink,
                        changes, defaultSinkChangesServersCount));
        return mutableSink.getValue();
    }

    /**
     * Every global filter must accept the change, and an empty filter list accepts everything. The
     * token cast is used only to enrich the debug log.
     */
    private boolean shouldSyncChange(FederationChange federationChange) {
        boolean shouldFederate = federationFilters.stream().allMatch(federationFilter -> federationFilter.shouldFederate(federationChange));
        if (!shouldFederate && log.isDebugEnabled()) {
            if (FederationEntityType.tokens.equals(federationChange.getEntityType())) {
                Token token = (Token) federationChange.getData();
                log.debug("Filtered out {} update of type {} at {} with subject {} and scope {}", federationChange.getEntityType().name(), federationChange.getChangeType().name(), federationChange.getChangeTimestamp(), token.getSubject(), token.getScope());
            } else {
                log.debug("Filtered out {} update of type {} at {}", federationChange.getEntityType().name(), federationChange.getChangeType().name(), federationChange.getChangeTimestamp());
            }
        }
        return shouldFederate;
    }

    private void publishToServersFlux(@Nonnull List<FederationServer> servers,
            @Nonnull Consumer<FederationChange> deleteFromDb, @Nonnull Runnable removeFromAvailability,
            Mutable<FluxSink<List<FederationChange>>> mainSinkToComplete, List<FederationChange> changes,
            AtomicInteger defaultSinkChangesServersCount) {
        try {
            // With no changes or no servers there is nothing to deliver, so the default sink is
            // removed and completed after the grace period.
            if (changes.isEmpty() || servers.isEmpty()) {
                removeFromAvailability.run();
                completeAfterGracePeriod(mainSinkToComplete.getValue());
                return;
            }
            log.debug("Publishing {} changes to {} server fluxes", changes.size(), servers.size());
            // Stale or invalid servers make `computeIfAbsent` return null, and those servers are
            // skipped. A server sink that is still running is reused across batches.
            List<FluxSink<List<FederationChange>>> serversSink = servers.stream()
                    .map(server -> createOrGetSinkForServer(server, deleteFromDb))
                    .filter(Objects::nonNull)
                    .toList();
            // For example, 5 changes and 3 server sinks add 15. Each sink's dispose callback
            // subtracts 5, so the count reaches zero only after all three are disposed.
            defaultSinkChangesServersCount.addAndGet(changes.size() * serversSink.size());
            serversSink.forEach(sink -> sink
                    .onDispose(() -> {
                        int curr = defaultSinkChangesServersCount.addAndGet(-changes.size());
                        if (curr <= 0) {
                            removeFromAvailability.run();
                            completeAfterGracePeriod(mainSinkToComplete.getValue());
                        }
                    })
                    .next(changes)
            );
        } catch (Exception e) {
            removeFromAvailability.run();
            completeAfterGracePeriod(mainSinkToComplete.getValue());
            throw e;
        }
    }

    /**
     * The sink is already out of the map when this runs. It receives `complete()` only after twice
     * the buffer wait, for example 1000 ms for a 500 ms wait.
     */
    private void completeAfterGracePeriod(FluxSink<?> toComplete) {
        ConfigFederationOutbound config = configurationService.getConfiguration().getFederation().getOutbound();
        scheduler.schedule(toComplete::complete, 2 * config.getBufferWaitMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * Keyed by the bare server name, so every default sink feeding this server shares a single
     * per-server flux.
     */
    private FluxSink<List<FederationChange>> createOrGetSinkForServer(FederationServer server, @Nonnull Consumer<FederationChange> deleteFromDb) {
        return sinks.computeIfAbsent(server.getName(), k -> createSinkForServer(server, deleteFromDb));
    }

    private FluxSink<List<FederationChange>> createSinkForServer(FederationServer server, Consumer<FederationChange> deleteFromDb) {
        Mutable<FluxSink<List<FederationChange>>> mutableSink = new MutableObject<>();
        ConfigFederationOutbound config = configurationService.getConfiguration().getFederation().getOutbound();
        int delayOnErrorMillis = config.getDelayOnErrorMillis();
        // The connection timeout includes the 200 ms slack.
        long bufferWaitMillis = config.getBufferWaitMillis() + TIMEOUT_BUFFER_MILLIS;
        int initialServerGracePeriodMillis = config.getInitialServerGracePeriodMillis();

        // For example, a 1000 ms grace period plus a 500 ms error delay exceeds a 700 ms
        // connection timeout and triggers the warning.
        if (initialServerGracePeriodMillis + delayOnErrorMillis > bufferWaitMillis) {
            log.warn("Buffer timeout {} is larger than connection timeout {}, may cause data loss",
                    initialServerGracePeriodMillis + delayOnErrorMillis, bufferWaitMillis);
        }

        // A null return keeps a stale or invalid server out of the map.
        Optional<Long> lastSeen = validateServerAndGetLastSeen(server, config);
        if (lastSeen.isEmpty()) {
            return null;
        }
        long lastTimeToSend = lastSeen.get() + TimeUnit.HOURS.toMillis(config.getConsiderStaleHours());
        log.debug("Creating new sink for server {}. Initial delay is {} with {} buffer period and connection timeout of {}",
                server.getName(), initialServerGracePeriodMillis, delayOnErrorMillis, bufferWaitMillis);

        // Counts changes received and not yet finished, meaning deleted from the DB or dropped by
        // filters. Reaching zero removes and completes this sink.
        AtomicInteger inProcessChanges = new AtomicInteger();
        // The first buffer boundary fires after the grace period, and later boundaries fire every
        // `delayOnErrorMillis`. This pacing also spaces out retries, because re-queued changes
        // wait for the next tick.
        Flux.<List<FederationChange>>create(mutableSink::setValue)
                .doOnNext(changes -> inProcessChanges.addAndGet(changes.size()))
                .log("flux.servers." + server.getName(), Level.FINE)
                .flatMap(Flux::fromIterable)
                .buffer(Flux.interval(Duration.ofMillis(initialServerGracePeriodMillis), Duration.ofMillis(delayOnErrorMillis)))
                .checkpoint("Post buffering")
                .filter(Objects::nonNull)
                .map(changes -> {
                    // Changes rejected by the server filters count as finished. For example, with
                    // 4 in process and 1 dropped, the count becomes 3. If dropping leaves nothing
                    // in process, the sink ends here.
                    List<FederationChange> filtered = applyServerFederationFilters(changes, server.getName());
                    int dropped = changes.size() - filtered.size();
                    if (dropped > 0 && inProcessChanges.addAndGet(-dropped) <= 0) {
                        removeFromAvailability(server.getName());
                        completeAfterGracePeriod(mutableSink.getValue());
                    }
                    return filtered;
                })
                .filter(changes -> !changes.isEmpty())

                .publish()
                .autoConnect(1)
                .onErrorResume(error -> {
                    // Upstream errors remove the server key and schedule completion, and the error
                    // is then swallowed.
                    onError(mutableSink.getValue(), () -> removeFromAvailability(server.getName()), error, false);
                    return Mono.empty();
                })
                .subscribe(changes -> publishAndRemoveIfDone(server, mutableSink, lastTimeToSend, changes,
                                deleteFromDb, inProcessChanges),
                        t -> handleServerFluxError(server, mutableSink, t));
        return mutableSink.getValue();
    }

    private Optional<Long> validateServerAndGetLastSeen(FederationServer server, ConfigFederationOutbound config) {
        // A server with no stored last-seen time is treated as seen just now.
        long lastSeen = federationServersService.findServerLastSeen(server.getName()).orElseGet(ClockUtils::epochMillis);
        if (!isServerAlive(config.getConsiderStaleHours(), lastSeen)) {
            log.debug("{} server is considered staled. Skipping ", server.getName());
            return Optional.empty();
        }
        // Make sure we are not trying to sync both users and groups when using patterns
        if (isGroupIncludeExcludePatternApplied(server.getGroupFilter()) &&
                isEntitiesToSyncContainsUsersAndGroups(server.getEntityTypesToSync(), config.getEntityTypesToSync())) {
            log.warn("Syncing users and groups is not allowed when using patterns, can sync only users or groups for server {} ", server.getName());
            return Optional.empty();
        }
        return Optional.of(lastSeen);
    }

    /**
     * Any pattern list that differs from its default counts as a pattern in use. A null filter
     * object counts as no patterns.
     */
    private boolean isGroupIncludeExcludePatternApplied(FederationGroupFilters groupFilters) {
        if (groupFilters == null) {
            return false;
        }
        log.trace("isGroupIncludeExcludePatternApplied excludePatterns: {}, includePatterns: {}", groupFilters.getExcludePatterns(), groupFilters.getIncludePatterns());
        return !ConfigGroupsFiltersImpl.DEFAULT_EXCLUDE_PATTERNS.equals(groupFilters.getExcludePatterns()) ||
                !ConfigGroupsFiltersImpl.DEFAULT_INCLUDE_PATTERNS.equals(groupFilters.getIncludePatterns());
    }

    private boolean isEntitiesToSyncContainsUsersAndGroups(ImmutableSet<FederationEntityType> entitiesToSync, ImmutableSet<FederationEntityType> globalEntitiesToSync) {
        // A server without its own entity set falls back to the global outbound set.
        if (entitiesToSync == null) {
            return globalEntitiesToSync.contains(FederationEntityType.groups) && globalEntitiesToSync.contains(FederationEntityType.users);
        }
        log.trace("isEntitiesToSyncContainsUsersAndGroups entitiesToSync: {}", entitiesToSync);
        return entitiesToSync.contains(FederationEntityType.groups) && entitiesToSync.contains(FederationEntityType.users);
    }

    /**
     * Handles exceptions thrown by `publishAndRemoveIfDone` inside the subscriber. Upstream errors
     * have already been turned into completion by `onErrorResume`.
     */
    private void handleServerFluxError(FederationServer server, Mutable<FluxSink<List<FederationChange>>> mutableSink, Throwable t) {
        if (log.isTraceEnabled()) {
            log.trace("Server flux {} failed to send data, it should be recreated", server.getName(), t);
        } else {
            log.info("Server flux {} failed to send data (because '{}'), it should be recreated", server.getName(), t.getMessage());
        }
        removeFromAvailability(server.getName());
        completeAfterGracePeriod(mutableSink.getValue());
    }

    /**
     * Permission changes first have the actions excluded for this server removed. After that,
     * every server filter must accept a change for it to stay in the batch.
     */
    private List<FederationChange> applyServerFederationFilters(List<FederationChange> changes, String serverName) {
        return changes.stream()
                .map(change -> {
                    if (FederationEntityType.permissions.equals(change.getEntityType())) {
                        return excludePermissionActionsServerFilter.excludeActions(change, serverName);
                    }
                    return change;
                })
                .filter(change -> serverFederationFilters.stream().allMatch(p -> p.shouldFederate(change, serverName)))
                .toList();
    }

    boolean isServerAlive(int staleHours, long lastSeen) {
        return isServerAlive(federationEventStorageService, staleHours, lastSeen);
    }

    static boolean isServerAlive(FederationEventStorageService federationEventStorageService, int staleHours, long lastSeen) {
        // For example, a server last seen 30 hours before the latest event, with
        // considerStaleHours 24, gives a limit 6 hours before that event, so it is reported not
        // alive. With no event found, the current time is used instead.
        long lastTimeToSend = TimeUnit.HOURS.toMillis(staleHours) + lastSeen;
        long lastEvent = federationEventStorageService.findLastEvent(ClockUtils.epochMillis() - LAST_EVENT_BUFFER)
                .orElseGet(ClockUtils::epochMillis);
        // alive while last seen plus the stale hours is not earlier than the last event
        return lastTimeToSend >= lastEvent;
    }

    /**
     * Receives each filtered batch for one server and either re-queues it or finishes it.
     */
    private void publishAndRemoveIfDone(FederationServer server,
            Mutable<FluxSink<List<FederationChange>>> mutableSink, long lastTimeToSend, List<FederationChange> changes,
            Consumer<FederationChange> deleteFromDb, AtomicInteger inProcessChanges) {
        setTraceIdForThread();

        List<FederationServer> failedServers = publishToServer(server, changes, false);
        boolean failedState = !failedServers.isEmpty();
        if (failedState) {
            String message = "Could not publish to server " + failedServers.stream().map(FederationServer::getName).toList();
            log.info(message);
            // While not stale, a failed batch is pushed back into the same sink. The subtraction
            // here and the re-increment in `doOnNext` cancel out, so the in-process count stays
            // the same until the batch succeeds.
            if (lastTimeToSend >= ClockUtils.epochMillis()) {
                inProcessChanges.addAndGet(-changes.size());
                mutableSink.getValue().next(changes);
                return;
            } else {
                // Past the stale limit the batch is not retried. It falls through and is deleted
                // as if sent.
                log.warn("Server {} doesn't respond and will be considered as stale", server.getName());
            }
        } else {
            log.debug("Synced to server {} the changes {}", server.getName(), changes);
        }

        // DB rows are removed only after a success or after giving up on a stale server.
        changes.forEach(deleteFromDb);

        // When every change the sink received is finished, the server key is removed so the next
        // batch builds a fresh flux.
        int curr = inProcessChanges.addAndGet(-changes.size());
        if (curr <= 0) {
            String serverName = server.getName();
            removeFromAvailability(serverName);
            completeAfterGracePeriod(mutableSink.getValue());
            log.debug("Finished syncing to server {} the changes {}", serverName, changes);
        }
    }

    /**
     * Stores a trace id in the logging MDC of the current thread. If the tracer fails, a random
     * hex id taken from the low bits of a UUID is used instead.
     */
    private void setTraceIdForThread() {
        String traceId;
        try (JaegerTracer tracer = OpenTracerBuilder.getQuietJaegerTracer("FederationCleanupService")) {
            traceId = tracer.buildSpan("run").start().context().toTraceId();
        } catch (Exception e) {
            traceId = "" + Long.toHexString(UUID.randomUUID().getLeastSignificantBits());
        }
        MDC.put("uber-trace-id", traceId);
    }

    /**
     * Returns this server if the bus reported `false` for it, otherwise an empty list. `peek`
     * records a duration metric for every entry in the result map, including entries for other
     * servers.
     */
    private List<FederationServer> publishToServer(FederationServer server, List<FederationChange> changes, boolean isFullBroadcast) {
        log.info("Sending {} elements to {}", changes.size(), server);
        long startTime = ClockUtils.epochMillis();

        return federationBusAdapter.publishChange(new FederationChanges(changes), List.of(server))
                .entrySet().stream()
                .peek(entry -> sendSyncMetrics(startTime, entry, isFullBroadcast))
                .filter(entry -> server.getName().equals(entry.getKey().getName()))
                .filter(entry -> !entry.getValue())
                .map(Map.Entry::getKey)
                .toList();
    }

    private void sendSyncMetrics(long startTime, Map.Entry<FederationServer, Boolean> entry, boolean isFullBroadcast) {
        // Milliseconds are converted to seconds, so 1500 ms becomes 1.5. The success flag comes
        // from the bus result.
        double durationSeconds = (ClockUtils.epochMillis() - startTime) / 1000.0;
        String action = isFullBroadcast ? BROADCAST_ACTION : SYNC_ACTION;
        featureAdoptionMetricsService.trackMetricAverage("duration", "federation_duration_seconds", action, durationSeconds, entry.getValue(), Map.of("target", entry.getKey().getName()));
    }

    private void onError(FluxSink<?> sink, Runnable removeFromAvailability, Throwable t, boolean isBroadcast) {
        // A timeout means no changes arrived, so it is logged at debug level. Any other error is
        // logged as a failure, and neither case is retried.
        if (t instanceof TimeoutException) {
            log.debug("Didn't send any changes. Closing flux", t);
        } else {
            log.error("Error when preparing changes to federation peers. Finish without retrying", t);
        }
        removeFromAvailability.run();
        // The sink may still be unset if the flux fails during `create`.
        if (sink != null) {
            completeAfterGracePeriod(sink);
        }
        String action = isBroadcast ? BROADCAST_ACTION : SYNC_ACTION;
        // `String.valueOf` turns a null message into text, because `Map.of` rejects null values.
        featureAdoptionMetricsService.trackMetricIncrease("adoption", FEDERATION_FEATURE, action,
                false, Map.of("exception", String.valueOf(t.getMessage())));
    }
}
