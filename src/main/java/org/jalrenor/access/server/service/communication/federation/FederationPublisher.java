/*
 * Carries security and federation changes from this node to outbound federation channels, and
 * replays them to peer servers on recovery or on request. Security change events are mapped to
 * federation changes, extended with each provider's additional changes, run through the common
 * filters, gated by licensing, adapted per entity type, and then handed to the platform federation
 * producer when one is present and to the legacy sink adapter when legacy federation is active. On
 * startup, and through fullSync, per-server broadcast sinks are fed one batch per downstream
 * request, either from stored events since a server's last-seen time or from the providers in
 * entity-type order. The provider map, the two filter lists and the per-tenant log timestamps are
 * shared by all these paths.
 */
package org.jalrenor.access.server.service.communication.federation;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.immutable.federation.ConfigFederationOutbound;
import org.jalrenor.access.server.config.immutable.federation.ConfigFederationServer;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.service.communication.federation.mapper.SecurityEntityMapper;
import org.jalrenor.access.server.service.communication.federation.provider.ChangesIterator;
import org.jalrenor.access.server.service.communication.federation.provider.FederationEntityProvider;
import org.jalrenor.access.server.service.communication.federation.provider.filter.FederationFilter;
import org.jalrenor.access.server.service.communication.federation.provider.filter.LegacyOnlyFederationFilter;
import org.jalrenor.access.server.service.communication.platformfederation.PlatformFederationProducer;
import org.jalrenor.access.server.service.communication.sync.ReadyForPropagationEvent;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.configuration.SystemConfiguration;
import org.jalrenor.access.server.service.db.FederationEventStorageService;
import org.jalrenor.access.server.service.license.JFConnectEntitlementsService;
import org.jalrenor.access.server.service.license.LegacyLicenseService;
import org.jalrenor.access.server.service.metrics.FeatureAdoptionMetricsService;
import org.jalrenor.access.server.service.security.SecurityChanges;
import org.jalrenor.access.server.service.security.SecurityEntity;
import org.jalrenor.access.server.service.server.FederationServer;
import org.jalrenor.access.server.service.server.FederationServersService;
import org.jalrenor.access.server.service.server.FederationServersServiceImpl;
import org.jalrenor.common.ClockUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import reactor.core.publisher.FluxSink;

@Component
@Slf4j
public class FederationPublisher {

    /**
     * Action label sent with the adoption metric when a full sync cannot run.
     */
    private static final String FULL_SYNC_ACTION = "full_sync";
    /**
     * One day in milliseconds; the shortest gap between two "no license" info logs for the same
     * tenant.
     */
    private static final long NO_LICENSE_LOG_MS_INTERVAL = TimeUnit.DAYS.toMillis(1);
    private static final String FEDERATION = "federation";

    private final InternalConfigurationServicePool configurationService;
    private final Map<FederationEntityType, FederationEntityProvider> federationProviders;
    private final FederationServersService federationServersService;
    private final FederationEventStorageService federationEventStorageService;
    private final FederationServiceFluxSinkAdapter federationServiceFluxSinkAdapter;
    private final MultiTenantService multiTenantService;
    private final JFConnectEntitlementsService jfConnectEntitlementsService;
    private final LegacyLicenseService licenseService;
    private final Optional<PlatformFederationProducer> pfedProducer;
    private final List<FederationFilter> commonFilters;
    private final List<FederationFilter> legacyOnlyFilters;
    private final FeatureAdoptionMetricsService featureAdoptionMetricsService;
    private final SecurityEntityMapper entityMapper;

    /**
     * Tenant id to the epoch millis of its last "no license" info log; entries are added on first
     * use and never removed.
     */
    private final ConcurrentMap<String, Long> lastLicensedMsgLogged = new ConcurrentHashMap<>();

    @Autowired
    public FederationPublisher(
            InternalConfigurationServicePool configurationService,
            List<FederationEntityProvider> federationProviders,
            FederationServersService federationServersService,
            FederationEventStorageService federationEventStorageService,
            FederationServiceFluxSinkAdapter federationServiceFluxSinkAdapter,
            MultiTenantService multiTenantService, JFConnectEntitlementsService jfConnectEntitlementsService, LegacyLicenseService licenseService, Optional<PlatformFederationProducer> pfedProducer,
            List<FederationFilter> federationFilter,
            FeatureAdoptionMetricsService featureAdoptionMetricsService, SecurityEntityMapper entityMapper) {
        this.configurationService = configurationService;
        // Collectors.toMap throws IllegalStateException if two providers report the same entity
        // type, so each type must have exactly one provider.
        this.federationProviders = federationProviders.stream()
                .collect(Collectors.toMap(FederationEntityProvider::getType, Function.identity()));
        this.federationServersService = federationServersService;
        this.federationEventStorageService = federationEventStorageService;
        this.federationServiceFluxSinkAdapter = federationServiceFluxSinkAdapter;
        this.multiTenantService = multiTenantService;
        this.jfConnectEntitlementsService = jfConnectEntitlementsService;
        this.licenseService = licenseService;
        this.pfedProducer = pfedProducer;
        // Filters are split once here: every filter that is not a LegacyOnlyFederationFilter runs
        // on all outbound changes, while legacy-only filters run just before the legacy adapter,
        // in the order they were injected.
        this.commonFilters = federationFilter.stream()
                .filter(f -> !(f instanceof LegacyOnlyFederationFilter))
                .toList();
        this.legacyOnlyFilters = federationFilter.stream()
                .filter(LegacyOnlyFederationFilter.class::isInstance)
                .toList();
        this.featureAdoptionMetricsService = featureAdoptionMetricsService;
        this.entityMapper = entityMapper;
    }

    /**
     * Recovery after startup: for each known server that is still considered alive, replays stored
     * events created after its last-seen time.
     */
    @EventListener(ReadyForPropagationEvent.class)
    public void postInit() {
        if (multiTenantService.isEnabled()) {
            // Access Federation is not supported in multi-tenant mode
            return;
        }

        if (!isFederationLicensed()) {
            // If there is no license we will not even try to start the persistent inbound/outbound
            return;
        }

        // Read once here so that every server is judged against the same stale-hours setting.
        ConfigFederationOutbound federation = configurationService.getInternalConfigurationService().getConfiguration().getFederation().getOutbound();
        // Tells event storage which entity class to load for each federation entity type.
        Map<FederationEntityType, Class<? extends SecurityEntity>> entityTypeToEntityClass = this.federationProviders.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().getImplementationBeanClass()));

        // Servers without a last-seen record are skipped, because there is no point to replay
        // from.
        federationServersService.findAllServers().stream()
                // Attach the last seen timestamp to each entry of the map
                .map(server -> Pair.of(server, federationServersService.findServerLastSeen(server.getName())))
                .filter(pair -> pair.getRight().isPresent())
                .map(pair -> Pair.of(pair.getLeft(), pair.getRight().get()))
                // Only perform sync if the server is not stale
                .filter(pair -> federationServiceFluxSinkAdapter.isServerAlive(federation.getConsiderStaleHours(), pair.getRight()))
                .forEach(pair -> paginatedSync(pair.getLeft(), pair.getRight(), entityTypeToEntityClass));
    }

    /**
     * Repopulates events created after the last seen time into the broadcast sink of a server, page by page,
     * to recover dropped event streams.
     *
     * @param server                     The server for which we are recovering the stream.
     * @param lastSeen                   The last time the server was seen.
     * @param entityTypeToEntityClass    A map containing all the entity types and their associated class.
     */
    private void paginatedSync(
            FederationServer server,
            Long lastSeen,
            Map<FederationEntityType, Class<? extends SecurityEntity>> entityTypeToEntityClass) {
        // Pull-based replay: no query runs until the sink's subscriber requests data, and each
        // request loads exactly one page.
        FluxSink<List<FederationChange>> broadcastSink = federationServiceFluxSinkAdapter.createOrGetFullBroadcastSink(server);
        // Holds the id of the last event sent; it starts null for the first page, and the lambda
        // needs a mutable holder because captured locals must be effectively final.
        AtomicReference<Long> cursor = new AtomicReference<>();
        long batchSize = configurationService.getInternalConfigurationService().getConfiguration()
                .getFederation().getOutbound().getDbPageSize();
        broadcastSink.onRequest(
                l -> {
                    List<FederationChange> changes = federationEventStorageService.findEventsCreatedAfter(
                            entityTypeToEntityClass, lastSeen, batchSize, cursor.get());
                    // A null or empty page ends the replay by completing the server's broadcast
                    // through the adapter.
                    if (changes == null || changes.isEmpty()) {
                        federationServiceFluxSinkAdapter.completeBroadcast(server.getName());
                    } else {
                        log.info("On Federation recovery sending {} events to server {}", changes.size(), server.getName());
                        // The cursor is moved before emitting, so the next request resumes after
                        // this page: a page ending with id 100 makes the next query pass 100.
                        cursor.set(changes.get(changes.size() - 1).getId());
                        broadcastSink.next(changes);
                    }
                });
    }

    /**
     * Main outbound pipeline: activity check, common filtering, license gate, provider adaptation,
     * then fan-out to platform federation and the legacy adapter.
     */
    public void publish(List<FederationChange> federationChanges) {
        // Returns before any filtering or licence check when neither platform federation nor
        // legacy federation is active.
        if (!shouldFederate()) {
            log.debug("Skipping publish of federation changes {}", federationChanges);
            return;
        }

        // shouldFilterCommon returns true for changes to keep.
        List<FederationChange> commonFiltered = federationChanges.stream()
                .filter(this::shouldFilterCommon)
                .toList();
        if (commonFiltered.isEmpty()) {
            log.debug("Skipping publish of federation changes after filtering {}", federationChanges);
            return;
        }

        // Checked after filtering, so the license message is only logged when something would
        // actually have been sent.
        if (!isFederationLicensed()) {
            String tenantId = multiTenantService.getTenantId();
            // A new tenant starts at 0, so its first unlicensed publish always logs; a log at time
            // T suppresses the next ones until more than a day has passed, for example until
            // T+25h.
            long lastLogged = lastLicensedMsgLogged.computeIfAbsent(tenantId, k -> 0L);
            long now = ClockUtils.epochMillis();
            if (now - lastLogged > NO_LICENSE_LOG_MS_INTERVAL) {
                log.info("No federation license or entitlement detected, changes will not be federated. " +
                        "If license was downgraded please remove federation configuration");
                lastLicensedMsgLogged.put(tenantId, now);
            }
            log.debug("No license detected, skipping publish of federation {} changes", commonFiltered.size());
            return;
        }

        // Each change is adapted by the provider for its entity type; changes of types without a
        // provider pass through unchanged.
        List<FederationChange> toFederate = commonFiltered.stream()
                .map(federationChange -> {
                    FederationEntityProvider provider = federationProviders.get(federationChange.getEntityType());
                    if (provider != null) {
                        return provider.adapt(federationChange);
                    }
                    return federationChange;
                })
                .toList();
        // Platform federation receives every adapted change; legacy-only filters are never applied
        // to it.
        this.pfedProducer.ifPresent(p -> {
            log.debug("Publishing {} changes via platform federation producer", toFederate.size());
            p.publish(toFederate);
        });

        // The legacy path re-checks activity on its own, so with only platform federation enabled
        // nothing reaches the legacy adapter.
        if (isLegacyActive()) {
            // With no legacy-only filters the adapted list is reused as is instead of being
            // streamed again.
            List<FederationChange> legacyChanges = legacyOnlyFilters.isEmpty()
                    ? toFederate
                    : toFederate.stream().filter(this::shouldFilterLegacyOnly).toList();
            // Nothing is sent to the adapter when legacy-only filters drop every change.
            if (!legacyChanges.isEmpty()) {
                log.debug("Publishing {} changes via legacy federation adapter", legacyChanges.size());
                federationServiceFluxSinkAdapter.publish(legacyChanges);
            }
        }
    }

    /**
     * Applies common filters with defensive isolation so a buggy or malformed filter can't crash the publish caller.
     */
    private boolean shouldFilterCommon(FederationChange federationChange) {
        // Changes without data are dropped before any filter runs, so the filters never see a null
        // payload.
        if (federationChange.getData() == null) {
            log.debug("Skipping federation change with null data: {}", federationChange.getId());
            return false;
        }
        try {
            // A change is kept only if every filter agrees; allMatch stops at the first false and
            // returns true when there are no filters.
            return this.commonFilters.stream().allMatch(filter -> filter.shouldFederate(federationChange));
        } catch (RuntimeException e) {
            // PII-safe descriptor: type name from the EntityType enum, IDs only — never entity payload.
            log.warn("Error while applying federation filters to change {}. Excluding from federation: {}",
                    describeChangeSafely(federationChange), e.getMessage(), e);
            // A throwing filter excludes only this change, so one bad change cannot stop the rest
            // of the batch.
            return false;
        }
    }

    /**
     * Description for log lines that prints only "low-PII" identifiers (entity type, IDs).
     * Never invokes user-controlled getters on the entity payload beyond a known-safe ID accessor.
     */
    private static String describeChangeSafely(FederationChange change) {
        // Null-tolerant because the result is only used for log messages.
        if (change == null) {
            return "null";
        }
        // Only the change id, the entity type and, for Token data, the token id are printed.
        StringBuilder sb = new StringBuilder("id=").append(change.getId())
                .append(", entityType=").append(change.getEntityType());
        if (change.getData() instanceof Token token) {
            sb.append(", tokenId=").append(token.getId());
        }
        return sb.toString();
    }

    /**
     * Applies legacy-only filters with defensive isolation. Errors are logged and the change is dropped
     * from the legacy stream so the legacy fan-out can't be impacted by filter-pipeline failures.
     */
    private boolean shouldFilterLegacyOnly(FederationChange federationChange) {
        // Only ever applied to changes that already passed shouldFilterCommon and provider
        // adaptation, so there is no separate null-data check here.
        try {
            return this.legacyOnlyFilters.stream().allMatch(filter -> filter.shouldFederate(federationChange));
        } catch (RuntimeException e) {
            // PII-safe descriptor: type name from the EntityType enum, IDs only — never entity payload.
            log.warn("Error while applying legacy-only federation filters to change {}. Excluding: {}",
                    describeChangeSafely(federationChange), e.getMessage(), e);
            // As with the common filters, an exception drops just this change from the legacy
            // stream.
            return false;
        }
    }

    /**
     * The same common filtering applied in publish, used by the full sync broadcast fan-out path.
     */
    private List<FederationChange> applyFederationFilters(List<FederationChange> changes) {
        // A null batch becomes an empty list and an empty one is returned as is, so callers always
        // get a non-null list.
        if (changes == null || changes.isEmpty()) {
            return changes == null ? List.of() : changes;
        }
        // With no common filters the batch is returned untouched, so the null-data check in
        // shouldFilterCommon is not applied on this path.
        if (commonFilters.isEmpty()) {
            return changes;
        }
        return changes.stream().filter(this::shouldFilterCommon).toList();
    }

    /**
     * The SpEL condition skips events marked internalOnly, so these changes are never federated.
     */
    @EventListener(
            value = SecurityChanges.class,
            condition = "#securityChanges.internalOnly == false "
    )
    public void publish(SecurityChanges securityChanges) {
        // Each security change is published separately, together with the additional changes that
        // every provider derives from it.
        securityChanges.getSecurityChangesList()
                .forEach(securityChange -> {
                    log.debug("Publishing SecurityChange {}", securityChange);
                    FederationChange federationChange = entityMapper.securityChangeToFederationChange(securityChange);
                    List<FederationChange> allChanges = new ArrayList<>();
                    allChanges.add(federationChange);

                    // Every provider is asked, whatever the change's entity type; their results
                    // follow the original change in the list.
                    federationProviders.values().forEach(
                            provider -> {
                                List<FederationChange> additionalChanges =
                                        provider.collectAdditionalChanges(federationChange);
                                allChanges.addAll(additionalChanges);
                            }
                    );

                    publish(allChanges);
                });
    }

    /**
     * Re-publishes changes received from another server only when inbound forward propagation is
     * enabled; empty lists are never published.
     */
    public void forward(List<FederationChange> federationChanges) {
        boolean forwardPropagation = configurationService.getInternalConfigurationService()
                .getConfiguration().getFederation().getInbound().getForwardPropagation();
        if (!federationChanges.isEmpty() && forwardPropagation) {
            log.debug("Forward propagate changes {}", federationChanges);
            publish(federationChanges);
        }
    }

    public boolean isFullSyncRunning(String serverName) {
        return federationServiceFluxSinkAdapter.isBroadcastRunning(serverName);
    }

    /**
     * Returns true when a sync is already running or has been set up, and false when unlicensed or
     * there are no entity types to sync; an unknown server name throws IllegalArgumentException.
     */
    public boolean fullSync(@Nonnull String name) {
        // An in-progress broadcast is reported as success without starting a second one.
        if (federationServiceFluxSinkAdapter.isBroadcastRunning(name)) {
            log.info("full sync in progress, ignoring request");
            return true;
        }
        log.debug("Performing full synchronization at {}", name);
        if (!isFederationLicensed()) {
            // if we are in a non-licensed installation we will not perform a full sync.
            log.warn("Cannot full sync. No federation license/entitlement");
            sendFailedFullSyncMetrics();
            return false;
        }
        // Server names are matched ignoring case.
        ConfigFederationOutbound outboundConfig = configurationService.getInternalConfigurationService().getConfiguration().getFederation().getOutbound();
        // Read and configure the servers first so we can validate if we should proceed with the sync orchestration
        List<FederationServer> serversToSync = outboundConfig.getServers().stream()
                .filter(server -> name.equalsIgnoreCase(server.getName()))
                .map(FederationServersServiceImpl::toFederationServer)
                .toList();

        // Read the entity types for the server config or default config - whichever presented.
        Set<FederationEntityType> entityTypesToSync = serversToSync.stream().findFirst()
                .map(FederationServer::getEntityTypesToSync).orElse(outboundConfig.getEntityTypesToSync());
        // A true result means abort: the server is configured but its effective entity-type set is
        // empty; a server with null types falls back to the outbound default set, so only an empty
        // set here leads to this branch.
        if (validateFullSync(name, entityTypesToSync, serversToSync)) {
            log.debug("Aborted full synchronization at {} as there was nothing to synchronize", name);
            return false;
        }

        // Saving last seen here, even before the flux sink is created, keeps this server from being considered stale
        federationServersService.saveServerLastSeen(name);

        // Providers ordered by their entity type order
        List<FederationEntityProvider> providers = federationProviders.entrySet().stream()
                .sorted(Comparator.comparing(e -> e.getKey().getOrder()))
                .map(Map.Entry::getValue)
                .toList();

        // Servers whose sink cannot be created are skipped; each remaining server gets its own
        // ChangesIterator, so servers advance independently through the providers, ordered by
        // entity type.
        serversToSync.stream()
                .map(server -> Map.entry(server.getName(), federationServiceFluxSinkAdapter.createOrGetFullBroadcastSink(server)))
                .filter(entry -> Objects.nonNull(entry.getValue()))
                .forEach(entry -> {
                    FluxSink<List<FederationChange>> sink = entry.getValue();
                    // Page size is read per server, so each iterator uses the value configured
                    // when its sink is set up.
                    long limit = configurationService.getInternalConfigurationService().getConfiguration()
                            .getFederation().getOutbound().getDbPageSize();
                    ChangesIterator iterator = new ChangesIterator(providers, limit);
                    // Each downstream request emits one batch, filtered with the common filters; a
                    // batch that filtering empties is still emitted as an empty list.
                    sink.onRequest(l -> {
                        if (iterator.hasNext()) {
                            List<FederationChange> batch = iterator.next();
                            sink.next(applyFederationFilters(batch));
                        } else {
                            log.debug("All providers processed, closing broadcast to server {}", entry.getKey());
                            // Once the iterator is exhausted, the broadcast is completed by server
                            // name, which also makes isBroadcastRunning report it as finished.
                            federationServiceFluxSinkAdapter.completeBroadcast(entry.getKey());
                        }
                    });
                });

        // Only the setup is done at this point; batches are produced later, as the subscribers
        // request them.
        log.debug("Completed orchestration of full synchronization events for {} successfully", name);
        return true;
    }

    /**
     * Throws when no configured server matched, recording a failed metric first, and otherwise
     * returns true only when there is nothing to sync.
     */
    private boolean validateFullSync(String name, Set<FederationEntityType> entityTypesToSync, List<FederationServer> serversToSync) {
        if (serversToSync.isEmpty()) {
            sendFailedFullSyncMetrics();
            throw new IllegalArgumentException("\"" + name + "\" server is not configured");
        }
        return entityTypesToSync.isEmpty();
    }

    private void sendFailedFullSyncMetrics() {
        // Counts one failed full-sync attempt under the adoption metric.
        this.featureAdoptionMetricsService.trackMetricIncrease("adoption", FEDERATION, FULL_SYNC_ACTION, false, Collections.emptyMap());
    }

    private boolean isFederationLicensed() {
        // A non-null entitlement answer decides on its own; only when the entitlement service
        // returns null does the Enterprise Plus license check apply.
        Boolean isEntitled = jfConnectEntitlementsService.isEntitled("access_federation");
        if (isEntitled != null) {
            return isEntitled;
        } else {
            return licenseService.isEnterprisePlus();
        }
    }

    private boolean shouldFederate() {
        return isPfedActive() || isLegacyActive();
    }

    private boolean isPfedActive() {
        // A missing system configuration counts as platform federation disabled.
        SystemConfiguration systemConfig = configurationService.getSystemConfiguration();
        if (systemConfig == null) {
            return false;
        }
        if (systemConfig.isPlatformFederationEnabled()) {
            log.debug("Platform federation is enabled");
            return true;
        }
        return false;
    }

    private boolean isLegacyActive() {
        // Multi-tenant mode disables only legacy federation; platform federation can still be
        // active.
        if (multiTenantService.isEnabled()) {
            // Access Federation is not supported in multi-tenant mode
            return false;
        }

        ConfigFederationOutbound outboundConfig = this.configurationService.getInternalConfigurationService()
                .getConfiguration().getFederation().getOutbound();

        boolean anyActiveServers = outboundConfig.getServers().stream()
                .anyMatch(ConfigFederationServer::getActive);

        // Without any active outbound server there is nothing for the legacy adapter to send.
        if (!anyActiveServers) {
            log.debug("No active servers found in outbound config");
            return false;
        }

        boolean anyEntitiesToSync = anyEntitiesToSync(outboundConfig);
        log.debug("Active outbound servers has entities to sync: {}", anyEntitiesToSync);
        return anyEntitiesToSync;
    }

    /**
     * Since && binds tighter than ||, this is true when an active server has a non-empty set of
     * its own, or when the default set is non-empty and an active server has a null set; an active
     * server with an empty set and default {USERS} gives false, while one with a null set gives
     * true.
     */
    private boolean anyEntitiesToSync(ConfigFederationOutbound outboundConfig) {
        // Either any child has a set of entities to sync
        return outboundConfig.getServers().stream()
                .filter(ConfigFederationServer::getActive)
                .map(ConfigFederationServer::getEntityTypesToSync)
                .filter(Objects::nonNull)
                .anyMatch(CollectionUtils::isNotEmpty)
                // Or at least one active child container exists with no entities to sync and the parent container has a set of entities to sync
                || !outboundConfig.getEntityTypesToSync().isEmpty() && outboundConfig.getServers().stream()
                .filter(ConfigFederationServer::getActive)
                .map(ConfigFederationServer::getEntityTypesToSync)
                .anyMatch(Objects::isNull);
    }
}
