/*
 * Bridges local security changes and remote federation servers in both directions. Outbound, it
 * turns local security changes into federation changes, optionally adds related legacy
 * permissions, runs them through per-type adapters and pushes lists into a shared default sink.
 * Stored events are replayed per server through paginated broadcast sinks on startup recovery and
 * on a full sync. Inbound, it parses JSON batches from remote servers, groups them by entity type,
 * and applies each group on a single scheduler thread through the matching provider, with retries
 * and optional forward propagation. Every outbound and inbound path first checks the federation
 * entitlement or legacy license, and most behavior is read from the current federation
 * configuration on each call.
 */
package org.jalrenor.access.server.service.communication.federation;

import com.github.zafarkhaja.semver.Version;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.security.Principal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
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
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.config.immutable.federation.ConfigFederationInbound;
import org.jalrenor.access.server.config.immutable.federation.ConfigFederationOutbound;
import org.jalrenor.access.server.config.immutable.federation.ConfigFederationServer;
import org.jalrenor.access.server.config.mapping.federation.ConfigFederationServiceIdMappingImpl;
import org.jalrenor.access.server.config.mutable.MutableAccessConfiguration;
import org.jalrenor.access.server.config.mutable.federation.MutableConfigFederationServiceIdMapping;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.GroupImpl;
import org.jalrenor.access.server.model.Permission;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.model.UserImpl;
import org.jalrenor.access.server.model.mapping.jackson.ModelMappingHelper;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.auth.model.TokenPrincipal;
import org.jalrenor.access.server.service.callhome.UsageCollector;
import org.jalrenor.access.server.service.callhome.client.Feature;
import org.jalrenor.access.server.service.communication.federation.applier.ChangesIterator;
import org.jalrenor.access.server.service.communication.federation.applier.FederationProvider;
import org.jalrenor.access.server.service.communication.federation.exception.EntityMissingDependenciesException;
import org.jalrenor.access.server.service.communication.federation.filter.ExcludePermissionActionsServerFilter;
import org.jalrenor.access.server.service.communication.federation.filter.FederationFilter;
import org.jalrenor.access.server.service.communication.federation.filter.ServerFederationFilter;
import org.jalrenor.access.server.service.communication.federation.mapper.SecurityEntityMapper;
import org.jalrenor.access.server.service.communication.sync.ReadyForPropagationEvent;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.db.FederationEventStorageService;
import org.jalrenor.access.server.service.db.TrustedCertificateStorageService;
import org.jalrenor.access.server.service.jfconfig.JFConfigService;
import org.jalrenor.access.server.service.license.EntitlementsService;
import org.jalrenor.access.server.service.license.LegacyLicenseService;
import org.jalrenor.access.server.service.metrics.FeatureAdoptionMetricsService;
import org.jalrenor.access.server.service.permission.LegacyPermissionsService;
import org.jalrenor.access.server.service.security.OutdatedSecurityChangeRemoval;
import org.jalrenor.access.server.service.security.SecurityChanges;
import org.jalrenor.access.server.service.security.SecurityEntity;
import org.jalrenor.access.server.service.server.FederationServer;
import org.jalrenor.access.server.service.server.FederationServersService;
import org.jalrenor.access.server.service.server.FederationServersServiceImpl;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.JsonUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.FluxSink;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;
import reactor.util.retry.Retry;

/**
 * Synchronizes locally created data with other Access instances (when configured).
 * Also accepts and applies changes received from remote servers.
 */
@Service
public class FederationServiceImpl implements FederationService, UsageCollector {

    /**
     * Configuration key under which removeOutdatedEvents stores the timestamp of the last
     * capacity-driven deletion; isServerMissedRemovedEvent reads it back.
     */
    protected static final String FEDERATION_EVENT_REMOVED_TIMESTAMP_KEY = "federation.event.removed.timestamp";
    private static final Logger log = LoggerFactory.getLogger(FederationServiceImpl.class);
    private static final String SYNC_ACTION = "sync";
    private static final String FULL_SYNC_ACTION = "full_sync";
    /**
     * One day in milliseconds; the minimum gap between two "no license" info messages for the same
     * tenant.
     */
    private static final long NO_LICENSE_LOG_MS_INTERVAL = TimeUnit.DAYS.toMillis(1);
    public static final String FEDERATION = "federation";

    private final AccessInternalConfigurationService configurationService;
    /**
     * Providers keyed by the entity type they handle; Collectors.toMap fails with
     * IllegalStateException at construction if two providers report the same type.
     */
    private final Map<FederationEntityType, FederationProvider> federationProviders;
    private final FederationServersService federationServersService;
    private final FederationEventStorageService federationEventStorageService;
    private final FederationServiceFluxSinkAdapter federationServiceFluxSinkAdapter;
    private final AuthorizationService authorizationService;
    private final JsonUtils jsonMapper;
    private final SecurityEntityMapper entityMapper;
    private final LegacyLicenseService licenseService;
    /**
     * Single-threaded scheduler, so all incoming change groups from applyChangeOnServer are
     * processed one after another on the same worker thread.
     */
    private final Scheduler scheduler = Schedulers.single();

    /**
     * Adapters grouped by entity type, each list keeping the injection order, which is the order
     * applyAdapters chains them in.
     */
    private final Map<FederationEntityType, List<FederationChangeAdapter<? extends SecurityEntity>>> federationChangeAdapters;
    private final AuthenticationService authenticationService;
    private final EntitlementsService entitlementsService;
    private final TrustedCertificateStorageService trustedCertificateStorageService;
    private final FeatureAdoptionMetricsService featureAdoptionMetricsService;
    private final LegacyPermissionsService permissionsService;
    private final MultiTenantService multiTenantService;
    private final JFConfigService jfConfigService;
    /**
     * Shared mutable field overwritten on each applyChangeOnServer call and read only by onError
     * for logging, so concurrent calls may log another call's delay.
     */
    private Duration backoff;

    /**
     * Epoch milliseconds of the last "no license" message per tenant id, used to throttle that
     * message in publish.
     */
    private final ConcurrentMap<String, Long> lastLicensedMsgLogged = new ConcurrentHashMap<>();

    /**
     * Builds lookup maps from the injected providers and adapters and creates the sink adapter,
     * handing it saveToDb and deleteFromDb as callbacks so event persistence stays with this
     * service's storage.
     */
    @Autowired
    public FederationServiceImpl(FederationBusAdapter federationBusAdapter,
                                 AccessInternalConfigurationService configurationService,
                                 List<FederationProvider> federationProviders,
                                 FederationServersService federationServersService,
                                 FederationEventStorageService federationEventStorageService,
                                 AuthorizationService authorizationService,
                                 ModelMappingHelper mappingHelper,
                                 SecurityEntityMapper entityMapper,
                                 LegacyLicenseService licenseService,
                                 List<FederationFilter> federationFilter,
                                 List<ServerFederationFilter> serverFederationFilter,
                                 List<FederationChangeAdapter<? extends SecurityEntity>> adapters,
                                 AuthenticationService authenticationService,
                                 EntitlementsService entitlementsService,
                                 TrustedCertificateStorageService trustedCertificateStorageService,
                                 ExcludePermissionActionsServerFilter excludePermissionActionsServerFilter,
                                 LegacyPermissionsService permissionsService, FeatureAdoptionMetricsService featureAdoptionMetricsService,
                                 MultiTenantService multiTenantService, JFConfigService jfConfigService) {
        this.configurationService = configurationService;
        // Indexes providers by FederationProvider::getType so processType and fullSync can look
        // them up by entity type.
        this.federationProviders = federationProviders.stream()
                .collect(Collectors.toMap(FederationProvider::getType, Function.identity()));
        this.federationServersService = federationServersService;
        this.federationEventStorageService = federationEventStorageService;
        this.authorizationService = authorizationService;
        this.entityMapper = entityMapper;
        this.licenseService = licenseService;
        this.authenticationService = authenticationService;
        this.entitlementsService = entitlementsService;
        this.permissionsService = permissionsService;
        this.featureAdoptionMetricsService = featureAdoptionMetricsService;
        this.jfConfigService = jfConfigService;
        // The sink adapter receives the filters and the two storage callbacks; outbound lists sent
        // to its sinks are filtered and persisted through them.
        federationServiceFluxSinkAdapter = new FederationServiceFluxSinkAdapter(federationBusAdapter,
                configurationService, federationServersService, this::saveToDb, this::deleteFromDb, federationEventStorageService,
                federationFilter, serverFederationFilter, excludePermissionActionsServerFilter,
                this.featureAdoptionMetricsService);
        // A tolerant mapper is used for incoming JSON, so remote payloads from other server
        // versions can still be read.
        jsonMapper = mappingHelper.createTolerantJsonMapper();
        federationChangeAdapters = adapters.stream()
                .collect(Collectors.groupingBy(FederationChangeAdapter::getFederationType));
        this.trustedCertificateStorageService = trustedCertificateStorageService;
        this.multiTenantService = multiTenantService;
    }

    /**
     * Runs once propagation is ready and replays missed events to every known server that is still
     * considered alive; nothing happens without a federation license or entitlement.
     */
    @EventListener(ReadyForPropagationEvent.class)
    public void postInit() {
        if (!isFederationLicensed()) {
            return;
        }
        ConfigFederationOutbound federation = configurationService.getConfiguration().getFederation().getOutbound();
        // Maps each entity type to the provider's implementation class so the event store can
        // deserialize stored events of every supported type.
        Map<FederationEntityType, Class<? extends SecurityEntity>> entityTypeToEntityClass = federationProviders.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getImplementationBeanClass()));
        // Servers without a recorded last-seen time are skipped, as are servers whose last-seen
        // time falls outside considerStaleHours; each remaining server gets a paginated replay of
        // events created after its last-seen time.
        federationServersService.findAllServers().stream()
                .map(server -> Pair.of(server, federationServersService.findServerLastSeen(server.getName())))
                .filter(pair -> pair.getRight().isPresent())
                .map(pair -> Pair.of(pair.getLeft(), pair.getRight().get()))
                .filter(pair -> federationServiceFluxSinkAdapter.isServerAlive(federation.getConsiderStaleHours(), pair.getRight()))
                .forEach(pair -> paginatedSync(pair.getLeft(), pair.getRight(), entityTypeToEntityClass));
    }

    /**
     * Registers a request handler on the server's full broadcast sink that pages through stored
     * events newer than lastSeen; pages are produced only when the downstream requests them.
     */
    private void paginatedSync(FederationServer server, Long lastSeen,
                               Map<FederationEntityType, Class<? extends SecurityEntity>> entityTypeToEntityClass) {
        FluxSink<List<FederationChange>> broadcastSink = federationServiceFluxSinkAdapter.createOrGetFullBroadcastSink(server);
        // Id of the last event already sent; starts as null so the first query begins at the
        // oldest event after lastSeen.
        AtomicReference<Long> cursor = new AtomicReference<>();
        long batchSize = configurationService.getConfiguration().getFederation().getOutbound().getDbPageSize();
        // Invoked by Reactor on each downstream request; every invocation sends at most one page
        // regardless of the requested amount.
        broadcastSink.onRequest(l -> {
            // Example: with dbPageSize 100, the first call returns ids 1 to 100 and the cursor
            // becomes 100, so the next call asks for events after id 100.
            List<FederationChange> changes = federationEventStorageService.findEventsCreatedAfter(entityTypeToEntityClass, lastSeen, batchSize, cursor.get());
            // An empty or null page means the replay is done, so the broadcast is completed and no
            // further next call is made.
            if (changes == null || changes.isEmpty()) {
                federationServiceFluxSinkAdapter.completeBroadcast(server.getName());
                return;
            }
            log.info("On Federation recovery sending {} events to server {}", changes.size(), server.getName());
            // The cursor must advance before emitting, otherwise the next request would fetch the
            // same page again.
            cursor.set(changes.get(changes.size() - 1).getId());
            broadcastSink.next(changes);
        });
    }

    /**
     * Storage callback used by the sink adapter; returns whatever id or count the event store's
     * insert reports.
     */
    private long saveToDb(FederationChange securityChange) {
        log.trace("Saving securityChange with id {} entity-type {} change-type {} ", securityChange.getId(), securityChange.getEntityType(), securityChange.getChangeType());
        return federationEventStorageService.insert(securityChange);
    }

    /**
     * Storage callback used by the sink adapter; a change that was never stored has no id, and
     * nothing is deleted for it.
     */
    private void deleteFromDb(FederationChange securityChange) {
        log.trace("Deleting securityChange with id {} entity-type {} change-type {} ", securityChange.getId(), securityChange.getEntityType(), securityChange.getChangeType());
        if (Objects.nonNull(securityChange.getId())) {
            federationEventStorageService.delete(securityChange);
        } else {
            log.warn("Did not delete securityChange as did not have an id {}", securityChange);
        }
    }

    /**
     * Deletes stored events that are either older than the stale age limit or beyond the
     * configured maximum count, whichever cutoff is later, and returns the number deleted.
     */
    @EventListener(OutdatedSecurityChangeRemoval.class)
    public int removeOutdatedEvents(OutdatedSecurityChangeRemoval outdatedSecurityChangeRemoval) {
        int maxStoredEvents = configurationService.getConfiguration().getFederation().getOutbound().getMaxStoredEvents();
        // Timestamp of the event at position maxStoredEvents, or -1 when the limit is unlimited or
        // not yet reached.
        long eventTimestampToDelete = getTimeOfEventByNumber(maxStoredEvents);
        // Example: base 1,000,000,000 ms, 24 stale hours and factor 2.0 give an age limit of
        // 827,200,000; an event timestamp of 900,000,000 wins as the later cutoff.
        long timestampToDelete = getMaxTimestampToDelete(outdatedSecurityChangeRemoval.getBaseTimestamp(), eventTimestampToDelete);

        int deletedCountByTimestamp = federationEventStorageService.deleteBefore(timestampToDelete);
        // The removal timestamp is recorded only when something was deleted and the count limit
        // set the cutoff, so isServerMissedRemovedEvent can detect servers that were last seen
        // before that point.
        if (deletedCountByTimestamp > 0) {
            // Check whether deletion affected by max stored events (timestamp to delete is equal to event's timestamp)
            boolean deletedByEventTimestamp = timestampToDelete == eventTimestampToDelete;
            String cause = deletedByEventTimestamp ? "event" : "stale";
            log.info("Deleted {} events until {}, due to {} limit", deletedCountByTimestamp, timestampToDelete, cause);
            if (deletedByEventTimestamp) {
                // Save federation removed event timestamp time
                jfConfigService.setConfigAtomic(FEDERATION_EVENT_REMOVED_TIMESTAMP_KEY,
                        config -> Long.toString(eventTimestampToDelete));
            }
        }
        return deletedCountByTimestamp;
    }

    /**
     * Picks the later of the two cutoffs so both the age limit and the capacity limit are
     * enforced; a -1 event timestamp never wins against a positive age limit.
     */
    protected long getMaxTimestampToDelete(long baseTimestamp, long eventTimestampToDelete) {
        // Delete events based on the base timestamp age limit, or the timestamp of the event at the stored events limit
        long timestampAgeLimit = getAgeLimitBasedOnTimestamp(baseTimestamp);

        // If the event timestamp is greater, we will use it instead to enforce capacity limit
        return Math.max(timestampAgeLimit, eventTimestampToDelete);
    }

    /**
     * Converts a maximum event count into a deletion cutoff timestamp using the event store.
     */
    protected long getTimeOfEventByNumber(int maxStoredEvents) {
        // -1 is the configured value for unlimited and is passed through as the no-cutoff marker.
        if (maxStoredEvents == -1) {
            log.debug("Max federation stored events is unlimited");
            return -1;
        }

        log.debug("Max federation stored events is - {}", maxStoredEvents);
        // An empty result means fewer than maxStoredEvents events exist, so the count limit
        // imposes no cutoff.
        Optional<Long> optionalTimeOfEvent = federationEventStorageService.getTimeOfEventByNumber(maxStoredEvents);
        optionalTimeOfEvent.ifPresentOrElse(
                time -> log.debug("Federation events reached limit - {}, time of event: {}", maxStoredEvents, time),
                () -> log.debug("Federation events limit not reached")
        );
        // -1 keeps getMaxTimestampToDelete falling back to the age-based limit.
        return optionalTimeOfEvent.orElse(-1L);
    }

    /**
     * Age cutoff equals the base time minus considerStaleHours scaled by deleteStaleEventsFactor,
     * in milliseconds.
     */
    protected long getAgeLimitBasedOnTimestamp(long baseTimeMilliSeconds) {
        ConfigFederationOutbound outboundConfiguration = configurationService.getConfiguration().getFederation().getOutbound();
        int considerStaleHours = outboundConfiguration.getConsiderStaleHours();
        long considerStaleMilliseconds = TimeUnit.HOURS.toMillis(considerStaleHours);
        float factor = outboundConfiguration.getDeleteStaleEventsFactor();

        // The float product is truncated to long; for example 24 hours (86,400,000 ms) with factor
        // 1.5 subtracts 129,600,000 ms from the base time.
        return baseTimeMilliSeconds - (long) (considerStaleMilliseconds * factor);
    }

    /**
     * Published change that was made internally at this server
     *
     * @param securityChanges - identifies the published changes
     */
    @EventListener(value = SecurityChanges.class, condition = "#securityChanges.internalOnly == false ")
    public void publish(SecurityChanges securityChanges) {
        // Each security change is mapped and published as its own list, so one SecurityChanges
        // event can lead to several sink emissions.
        securityChanges.getSecurityChangesList().forEach(securityChange -> {
            log.debug("Publishing SecurityChange {}", securityChange);
            FederationChange federationChange = entityMapper.securityChangeToFederationChange(securityChange);
            List<FederationChange> federationChanges = new ArrayList<>();
            federationChanges.add(federationChange);
            // Only additions are enriched with the legacy permissions that reference the added
            // user or group, so the receiver gets those permissions together with the entity.
            if (FederationChangeType.add.equals(federationChange.getChangeType())) {
                List<String> groupNames = Collections.emptyList();
                String username = "";
                // For a user, both its username and the names of its groups are used to find
                // related permissions; the instanceof checks keep the casts to User and Group safe
                // for other data shapes.
                if (FederationEntityType.users.getConfigName().equals(federationChange.getEntityType().getConfigName()) &&
                    (federationChange.getData() instanceof UserImpl)) {
                    username = ((User) federationChange.getData()).getUsername();
                    groupNames = ((User) federationChange.getData()).getGroups().stream().map(UserGroup::getName).toList();
                } else if (FederationEntityType.groups.getConfigName().equals(federationChange.getEntityType().getConfigName()) &&
                           (federationChange.getData() instanceof GroupImpl)) {
                    // For a group only the group name is used; the username stays at its empty
                    // default.
                    groupNames = List.of(((Group) federationChange.getData()).getName());
                }

                // Token additions are never enriched; for every other added type a lookup is made
                // with the username and group names collected above.
                if (!FederationEntityType.tokens.getConfigName().equals(federationChange.getEntityType().getConfigName())) {
                    // Each found permission is appended as a separate add change after the
                    // original change, so the entity precedes its permissions in the list.
                    Collection<Permission> permissions = permissionsService.findLegacyPermissionsByUserNamesOrGroupNamesAnonymous(List.of(username), groupNames, false);

                    federationChanges.addAll(permissions.stream().map(permission -> new FederationChange(
                            FederationEntityType.permissions,
                            FederationChangeType.add,
                            permission
                    )).toList());
                }
            }
            // Goes through the private publish, which applies the activity, license and adapter
            // steps.
            publish(federationChanges);
        });
    }

    /**
     * Re-publishes changes that were applied from a remote server so they can travel on to further
     * servers, but only when inbound forwardPropagation is enabled and something was actually
     * applied.
     */
    private void forwardPropagateIfNeeded(List<FederationChange> federationChanges) {
        boolean forwardPropagation = configurationService.getConfiguration().getFederation().getInbound().getForwardPropagation();
        if (!federationChanges.isEmpty() && forwardPropagation) {
            log.debug("Forward propagate changes {}", federationChanges);
            publish(federationChanges);
        }
    }

    /**
     * Publishes federation changes to the outbound sink, when federation is active and licensed
     *
     * @param federationChanges - the changes to publish
     */
    private void publish(List<FederationChange> federationChanges) {
        // Nothing is published unless at least one active outbound server has entity types to
        // sync.
        if (!shouldFederate()) {
            log.debug("Skipping publish of federation changes {}", federationChanges);
            return;
        }

        // Unlicensed publishing drops the changes; they are neither adapted nor sent to the sink.
        if (!isFederationLicensed()) {
            // Log "no license" only once a day per tenant. This is an important message as one of the reasons that
            // failure can happen is license downgrade
            String tenantId = multiTenantService.getTenantId();
            // A tenant seen for the first time starts at 0, so its first unlicensed publish always
            // logs.
            long lastLogged = lastLicensedMsgLogged.computeIfAbsent(tenantId, k -> 0L);
            long now = ClockUtils.epochMillis();
            // Example: a message logged at 1,000 ms is repeated only once the clock passes
            // 86,401,000 ms.
            if (now - lastLogged > NO_LICENSE_LOG_MS_INTERVAL) {
                log.info("No federation license or entitlement detected, changes will not be federated. " +
                         "If license was downgraded please remove federation configuration");
                lastLicensedMsgLogged.put(tenantId, now);
            }
            log.debug("No license detected, skipping publish of federation {} changes", federationChanges.size());
            return;
        }
        //Apply all registered adapters
        federationChanges = federationChanges.stream().map(this::applyAdapters).toList();
        // The default sink is shared by all outbound publishing; filtering and persistence happen
        // inside the sink adapter.
        publishToSink(federationServiceFluxSinkAdapter.getOrCreateDefaultSink(), federationChanges);
    }

    /**
     * Chains every adapter registered for the change's entity type, each receiving the data
     * produced by the previous one; with no adapters the change is returned as is.
     */
    private FederationChange applyAdapters(FederationChange federationChange) {
        FederationChange currentFedChange = federationChange;
        // Only the data is replaced; a fresh change is built each time through toBuilder, keeping
        // the other fields of the original.
        for (FederationChangeAdapter<? extends SecurityEntity> adapter : federationChangeAdapters.getOrDefault(federationChange.getEntityType(), Collections.emptyList())) {
            SecurityEntity securityEntity = adapt(adapter, currentFedChange.getData());
            currentFedChange = currentFedChange.toBuilder().data(securityEntity).build();
        }
        return currentFedChange;
    }

    /**
     * The unchecked cast assumes the adapters grouped under an entity type accept that type's
     * data.
     */
    @SuppressWarnings("unchecked")
    private <T extends SecurityEntity> T adapt(FederationChangeAdapter<T> adapter, SecurityEntity securityEntity) {
        return adapter.apply((T) securityEntity);
    }

    /**
     * Emits the whole list as one element of the sink.
     */
    private void publishToSink(FluxSink<List<FederationChange>> sink, List<FederationChange> federationChanges) {
        sink.next(federationChanges);
    }

    /**
     * Applies federation changes received from a remote server
     *
     * @param federationChangeJson - the change to the entity we received
     * @param forceOverride - if the changes should be compared, or just applied
     */
    public void applyChangeOnServer(String federationChangeJson, boolean forceOverride) {
        // Without a license or entitlement the batch is dropped and counted as a failed sync.
        if (!isFederationLicensed()) {
            log.warn("Cannot handle server event. No federation license/entitlement");
            sendFailedSyncMetrics();
            return;
        }

        // Callers must hold the internal-federation scope; this check runs before the payload is
        // looked at.
        authorizationService.assertLoggedInHasAnyScope(List.of("internal-federation"));
        // Blank payloads are rejected and counted as failed syncs before parsing.
        if (StringUtils.isBlank(federationChangeJson)) {
            log.warn("Federation changes received as empty object");
            sendFailedSyncMetrics();
            return;
        }

        FederationChanges federationChanges;
        try {
            // Parse errors go through onIncomingError, which counts a failed sync and logs the
            // error.
            federationChanges = jsonMapper.readValue(federationChangeJson, FederationChanges.class);
        } catch (Exception e) {
            onIncomingError(e);
            return;
        }
        // A parsed payload without a changes list is treated as a failed sync rather than an empty
        // success.
        if (federationChanges.getChanges() == null) {
            log.warn("No Federation changes received.");
            sendFailedSyncMetrics();
            return;
        }

        // The inbound settings read here configure the pipeline below: changes are grouped by
        // entity type, groups that fail isValidChange are dropped, the rest are sorted by type
        // order, collected and applied on the single scheduler; an error resubscribes with
        // exponential backoff between timeoutMillis and backoffMaxDelayMillis for up to
        // numberOfRetries attempts before onIncomingError runs.
        ConfigFederationInbound inboundConfig = configurationService.getConfiguration().getFederation().getInbound();
        // Stored in the shared field so onError can report the maximum delay.
        backoff = Duration.ofMillis(inboundConfig.getBackoffMaxDelayMillis());
        // Captured on the calling thread because processType runs on the scheduler thread, where
        // the MDC would otherwise lack the trace id.
        String traceId = MDC.get("uber-trace-id");
        // The issuer of the caller's access token identifies the sending server and is passed to
        // providers and logs.
        String incomingAccessServiceId = getIncomingAccessServiceId();
        log.info("Applying {} federation changes from {}", federationChanges.getChanges().size(), incomingAccessServiceId);
        if (log.isDebugEnabled()) {
            log.debug("Federation changes entityType and changeType: {}",
                federationChanges.getChanges().stream().map(change -> Pair.of(change.getEntityType(), change.getChangeType())).toList());
            log.debug("Change: {}", federationChanges.getChanges());
        }
        // TODO the order of entity handling should ideally be taken from the configuration if exists
        Flux.fromIterable(federationChanges.getChanges())
                .log("flux.incoming", Level.FINE)
                .groupBy(FederationChange::getEntityType, federationChanges.getChanges().size())
                .filter(entry -> isValidChange(entry.key(), federationChanges.getAccessVersion()))
                .sort(Comparator.comparing(entry -> entry.key().getOrder()))
                .publishOn(scheduler)
                .flatMap(Flux::collectList)
                .doOnNext(entries -> processType(entries, traceId, incomingAccessServiceId, forceOverride))
                .retryWhen(Retry.backoff(inboundConfig.getNumberOfRetries(), Duration.ZERO)
                        .minBackoff(Duration.ofMillis(inboundConfig.getTimeoutMillis()))
                        .maxBackoff(backoff)
                        .doBeforeRetry(this::onError))
                .doOnError(this::onIncomingError)
                .subscribe();
    }

    /**
     * Records one failed inbound sync in the feature adoption metrics.
     */
    private void sendFailedSyncMetrics() {
        featureAdoptionMetricsService.trackMetricIncrease("adoption", FEDERATION, SYNC_ACTION, false, Collections.emptyMap());
    }

    /**
     * Records one failed full sync in the feature adoption metrics.
     */
    private void sendFailedFullSyncMetrics() {
        featureAdoptionMetricsService.trackMetricIncrease("adoption", FEDERATION, FULL_SYNC_ACTION, false, Collections.emptyMap());
    }

    /**
     * Reads the issuer from the authenticated caller's access token; the cast fails with
     * ClassCastException if the principal is not a TokenPrincipal.
     */
    private String getIncomingAccessServiceId() {
        Principal loggedInPrincipal = authenticationService.getLoggedInPrincipal();
        // The logged-in principal is expected to be a TokenPrincipal here
        TokenPrincipal tokenPrincipal = (TokenPrincipal) loggedInPrincipal;
        return tokenPrincipal.getAccessToken().getIssuer();
    }

    /**
     * Decides whether a group of changes may be applied given the sender's reported version.
     */
    private boolean isValidChange(FederationEntityType type, String accessVersion) {
        // Non-permission types are always valid; permissions need a non-blank version that
        // isAllowedVersion accepts, so a null or blank version rejects them.
        boolean isValid = !Objects.equals(type, FederationEntityType.permissions) ||
                          Optional.ofNullable(accessVersion)
                                  .filter(s -> !s.isBlank())
                                  .map(this::isAllowedVersion)
                                  .orElse(false);

        if (log.isDebugEnabled()) {
            log.debug("change type {} is {}", type.getConfigName(), isValid ? "valid" : "invalid");
        }
        return isValid;
    }

    /**
     * Accepts versions whose normal part is at least 5.0.0; for example 6.1.0-alpha becomes 6.1.0
     * and passes, while 4.9.9 fails.
     */
    private boolean isAllowedVersion(String v) {
        try {
            // Trim pre-release suffix (SNAPSHOT, alpha, beta ...) in order to allow pre-release for future development.
            // in other words going from 6.x.y-alpha to 6.x.y will be allowed.
            String trimmedPreReleaseSuffix = Version.valueOf(v).getNormalVersion();
            return Version.valueOf(trimmedPreReleaseSuffix).greaterThanOrEqualTo(Version.valueOf("5.0.0"));
        } catch (Exception e) {
            log.debug("Could not parse access version: {}, IGNORING", v);
            // An unparsable version string is accepted rather than rejected.
            return true;
        }
    }

    /**
     * Called before each retry of the inbound pipeline; IllegalStateException failures get a short
     * message, other failures are logged with the throwable, and every retry counts as a failed
     * sync.
     */
    private void onError(Retry.RetrySignal context) {
        if (context.failure() instanceof IllegalStateException) {
            log.info("An exception of type {} occurred, sleeping {} millis and retrying...", context.failure().getClass().getSimpleName(), backoff.toMillis());
        } else {
            log.info("Unexpected exception occurred, sleeping {} millis and retrying...", backoff.toMillis(), context.failure());
        }
        sendFailedSyncMetrics();
        log.debug("", context.failure());
    }

    /**
     * Terminal error handler for the inbound pipeline and for parse failures.
     */
    private void onIncomingError(Throwable error) {
        sendFailedSyncMetrics();
        String errorMsg = "Could not apply entity/entities changes";
        // Missing-dependency failures arrive as the cause of the error and are logged at warn
        // level instead of error.
        if (error.getCause() instanceof EntityMissingDependenciesException) {
            log.warn(errorMsg, error);
        } else {
            log.error(errorMsg, error);
        }
    }

    /**
     * Applies one group of changes; all entries in the list share one entity type because they
     * come from the same groupBy group.
     */
    private void processType(List<FederationChange> changes, String traceId, String incomingAccessServiceId, boolean forceOverride) {
        // Restores the caller's trace id on the scheduler thread so provider logging carries it.
        MDC.put("uber-trace-id", traceId);
        // findAny is enough to learn the group's type; an empty list does nothing.
        changes.stream()
                .map(FederationChange::getEntityType)
                .findAny()
                .filter(type -> {
                    if (!federationProviders.containsKey(type)) {
                        log.warn("Unsupported entity type {}. Skipping", type.getConfigName());
                        return false;
                    }
                    return true;
                })
                .ifPresent(type -> {
                    // The provider returns the changes it actually applied, and only those are
                    // considered for forward propagation.
                    List<FederationChange> appliedChanged = federationProviders.get(type).apply(changes, incomingAccessServiceId, forceOverride);
                    forwardPropagateIfNeeded(appliedChanged);
                });
    }

    /**
     * Creates and saves a new server, and fully syncs it when it is active.
     *
     * @param server - the server created
     */
    public void createServer(FederationServer server) {
        log.debug("Creating server {}", server.getName());
        // The license check runs before the server is stored, so an unlicensed call throws
        // IllegalStateException and saves nothing.
        assertCreateServiceEntitlement();
        federationServersService.createServer(server);
        // Only active servers get an immediate full sync; fullSync matches them by name in the
        // outbound configuration.
        if (server.getActive()) {
            fullSync(server.getName());
        }
    }

    /**
     * Returns normally when licensed, otherwise throws IllegalStateException.
     */
    private void assertCreateServiceEntitlement() {
        if (isFederationLicensed()) {
            return;
        }
        throw new IllegalStateException("Cannot create server. Not Allowed by license or entitlement");
    }

    /**
     * Returns true if there is a full sync in process
     */
    public boolean isFullSyncRunning(String serverName) {
        // Delegates to the sink adapter, which tracks broadcasts by server name.
        return federationServiceFluxSinkAdapter.isBroadcastRunning(serverName);
    }

    /**
     * Sends full synchronization requests to Active servers Access instances as configured by the Access server.
     *
     * @param name - the server to fully sync
     */
    @Override
    public boolean fullSync(@Nonnull String name) {

        // A running broadcast for the name makes this call a no-op that still reports success.
        if (federationServiceFluxSinkAdapter.isBroadcastRunning(name)) {
            log.info("full sync in progress, ignoring request");
            return true;
        }
        log.debug("Performing full synchronization at {}", name);

        // The license check comes after the running-broadcast check, so an unlicensed call during
        // a running broadcast still returns true.
        if (!isFederationLicensed()) {
            log.warn("Cannot full sync. No federation license/entitlement");
            sendFailedFullSyncMetrics();
            return false;
        }
        // get server from config
        ConfigFederationOutbound outboundConfig = configurationService.getConfiguration().getFederation().getOutbound();
        // Servers are matched by name case-insensitively against the outbound configuration, not
        // against stored servers.
        List<FederationServer> serversToSync = outboundConfig.getServers().stream()
                .filter(server -> name.equalsIgnoreCase(server.getName()))
                .map(FederationServersServiceImpl::toFederationServer)
                .toList();

        // get entity types from servers config, fallback to global federation config
        Set<FederationEntityType> entityTypesToSync = serversToSync.stream()
                .findFirst()
                .map(FederationServer::getEntityTypesToSync)
                .orElse(outboundConfig.getEntityTypesToSync());

        // This throws when no server matches. It returns true only when there are no entity types
        // to sync.
        if (shouldAbortFullSync(name, entityTypesToSync, serversToSync)) {
            log.debug("Aborted full synchronization at {} as there was nothing to synchronize", name);
            return false;
        }
        // The last-seen time is saved before any data is streamed, once the request has passed
        // every abort check.
        federationServersService.saveServerLastSeen(name);
        // Providers run in ascending entity type order. ChangesIterator pages through them in
        // limit-sized batches.
        List<FederationProvider> providers =
            federationProviders.entrySet().stream()
                               .sorted(Comparator.comparing(entry -> entry.getKey().getOrder()))
                               .map(Map.Entry::getValue).toList();

        // Each matched server gets its own broadcast sink and its own iterator; a null sink from
        // the adapter skips that server.
        serversToSync.stream()
                     .map(server -> Map.entry(server.getName(), federationServiceFluxSinkAdapter.createOrGetFullBroadcastSink(server)))
                     .filter(entry -> Objects.nonNull(entry.getValue()))
                     .forEach(entry -> {
                         FluxSink<List<FederationChange>> sink = entry.getValue();
                         // Page size for each batch the iterator returns.
                         long limit = configurationService.getConfiguration().getFederation().getOutbound().getDbPageSize();
                         ChangesIterator iterator = new ChangesIterator(providers, limit);
                         // Each downstream request emits one batch; when the iterator is exhausted
                         // the broadcast is completed instead.
                         sink.onRequest(l -> {
                             if (iterator.hasNext()) {
                                 sink.next(iterator.next());
                             } else {
                                 log.debug("All providers processed, closing broadcast to server {}", entry.getKey());
                                 federationServiceFluxSinkAdapter.completeBroadcast(entry.getKey());
                             }
                         });
                     });
        log.debug("Completed orchestration of full synchronization events for {} successfully", name);
        return true;
    }

    /**
     * Throws IllegalArgumentException, after counting a failed full sync, when no configured
     * server matched the name.
     */
    private boolean shouldAbortFullSync(String name, Set<FederationEntityType> entityTypesToSync, List<FederationServer> serversToSync) {
        if (serversToSync.isEmpty()) {
            sendFailedFullSyncMetrics();
            throw new IllegalArgumentException("\"" + name + "\" server is not configured");
        }
        return entityTypesToSync.isEmpty();
    }

    /**
     * Deletes a created server from this Access instance.
     *
     * @param serverName - the server to delete
     */
    public void deleteServer(String serverName) {
        // Removes the server from the servers service and then drops its sink in the sink adapter.
        log.debug("Deleting server {}", serverName);
        federationServersService.deleteServer(serverName);
        federationServiceFluxSinkAdapter.cleanServerSink(serverName);
    }

    /**
     * Replaces the ServiceIds Mapping configured by another ServiceId
     *
     * @param serviceIds - the new serviceIds to map
     */
    public void replaceServiceIdMapping(List<String> serviceIds) {
        // Passes an empty existing list, so the resulting mapping contains only the given service
        // ids.
        log.debug("Replacing ServiceId Mapping with {}", serviceIds);
        // The false flag is passed as ignorePublishError to the configuration update.
        configurationService.atomicUpdateConfiguration(mutableConfiguration -> setServiceIdMappingConfiguration(mutableConfiguration, serviceIds, ImmutableList.of()), false);
    }

    /**
     * Adds more ServiceIds Mappings configured by another ServiceId
     *
     * @param serviceIds - the new serviceIds to add
     */
    @Override
    public void addNewServiceIdMapping(List<String> serviceIds, boolean ignorePublishError) {
        log.debug("Adding ServiceId Mappings {}", serviceIds);
        // Keeps the current inbound mappings and appends the new ones.
        configurationService.atomicUpdateConfiguration(mutableConfiguration -> setServiceIdMappingConfiguration(mutableConfiguration, serviceIds,
                mutableConfiguration.getFederation().getInbound().getServiceIdMapping()), ignorePublishError);
    }

    /**
     * Deletes the ServiceId Mapping configured from Federation
     *
     * @param serviceId - the ServiceId to remove from the allowed
     */
    public boolean deleteServiceIdMapping(String serviceId) {
        log.debug("Deleting ServiceId {}", serviceId);
        // The result comes from atomicUpdateConfiguration given the updater below.
        boolean deleted = configurationService.atomicUpdateConfiguration(mutableAccessConfiguration -> deleteServiceId(serviceId, mutableAccessConfiguration));
        if (deleted) {
            log.debug("ServiceId {} deleted from Federation", serviceId);
        }
        return deleted;
    }

    /**
     * Removes the mapping whose source equals the wildcard form of the service id; returns null
     * instead of the configuration when no mapping matched.
     */
    @Nullable
    private MutableAccessConfiguration deleteServiceId(String serviceId, MutableAccessConfiguration mutableAccessConfiguration) {
        ImmutableList<? extends MutableConfigFederationServiceIdMapping> currConfiguration = mutableAccessConfiguration.getFederation().getInbound().getServiceIdMapping();
        // Matching uses ServiceId.toWildcard, the same form setServiceIdMappingConfiguration
        // stores as the source.
        List<? extends MutableConfigFederationServiceIdMapping> toUpdate = currConfiguration.stream().filter(currServiceId -> !currServiceId.getFrom().equals(ServiceId.toWildcard(serviceId))).toList();
        // Equal sizes mean no entry was filtered out.
        if (toUpdate.size() == currConfiguration.size()) {
            log.debug("Aborting deleting serviceId {}, since it was not found", serviceId);
            return null;
        }

        mutableAccessConfiguration.getFederation().getInbound().setServiceIdMapping(toUpdate);
        return mutableAccessConfiguration;
    }

    /**
     * The entitlement answer wins when present, whether true or false; only a null answer falls
     * back to the legacy license.
     */
    private boolean isFederationLicensed() {
        Boolean isEntitled = entitlementsService.isEntitled("access_federation");
        if (isEntitled != null) {
            // A value was found
            return isEntitled;
        }

        // No entitlement value found, revert to legacy license
        return licenseService.isEnterprisePlus();
    }

    /**
     * Builds one mapping per service id, mapping its wildcard form to the id itself, and stores
     * existing entries followed by new ones.
     */
    private MutableAccessConfiguration setServiceIdMappingConfiguration(MutableAccessConfiguration mutableAccessConfiguration, List<String> serviceIds, ImmutableList<? extends MutableConfigFederationServiceIdMapping> existingConfiguration) {
        List<ConfigFederationServiceIdMappingImpl> serviceIdsToAdd = serviceIds.stream()
                .map(serviceId -> ConfigFederationServiceIdMappingImpl.builder().from(ServiceId.toWildcard(serviceId)).to(serviceId).build())
                .toList();
        // Going through an ImmutableSet drops entries that are equal to earlier ones while keeping
        // first-seen order.
        mutableAccessConfiguration.getFederation().getInbound()
                .setServiceIdMapping(ImmutableList.copyOf(ImmutableSet.<MutableConfigFederationServiceIdMapping>builder().addAll(existingConfiguration).addAll(serviceIdsToAdd).build()));
        return mutableAccessConfiguration;
    }

    /**
     * True only when some active outbound server exists and at least one active server has entity
     * types to sync.
     */
    private boolean shouldFederate() {
        ConfigFederationOutbound outboundConfig = configurationService.getConfiguration().getFederation().getOutbound();

        // With no active server the entity-type checks are skipped.
        boolean anyActiveServers = outboundConfig.getServers().stream().anyMatch(ConfigFederationServer::getActive);
        if (!anyActiveServers) {
            log.debug("No active servers found in outbound config");
            return false;
        }
        // we have at least one active server
        boolean anyEntitiesToSync = anyEntitiesToSync(outboundConfig);
        log.debug("Active outbound servers has entities to sync: {}", anyEntitiesToSync);
        return anyEntitiesToSync;
    }

    /**
     * Example: global types {users} with active server A overriding {} and server B leaving types
     * null is true through B; a server whose own non-empty set is configured makes it true alone;
     * an empty non-null override does not fall back to the global set.
     */
    private boolean anyEntitiesToSync(ConfigFederationOutbound outboundConfig) {
        // adds case where server config may override the global config
        return // if any active servers has entity types to sync definitions overriding the global entity types
                outboundConfig.getServers().stream()
                        .filter(ConfigFederationServer::getActive)
                        .map(ConfigFederationServer::getEntityTypesToSync)
                        .filter(Objects::nonNull)
                        .anyMatch(CollectionUtils::isNotEmpty) ||
                        // else the global config has entities to sync and at least one server that does not override them.
                        (!outboundConfig.getEntityTypesToSync().isEmpty() &&
                                outboundConfig.getServers().stream()
                                        .filter(ConfigFederationServer::getActive)
                                        .map(ConfigFederationServer::getEntityTypesToSync)
                                        .anyMatch(Objects::isNull));
    }

    @Override
    public Feature collectUsage() {
        // Reports counts of configured servers, active servers and trusted certificates; the
        // feature count itself is fixed at 0.
        int total = configurationService.getConfiguration().getFederation().getOutbound().getServers().size();
        long active = configurationService.getConfiguration().getFederation().getOutbound().getServers().stream().filter(ConfigFederationServer::getActive).count();
        int nbCAs = trustedCertificateStorageService.getCertificates().size();

        return Feature.builder()
                .featureId(FEDERATION)
                .count(0)
                .attribute("servers", Integer.toString(total))
                .attribute("activeServers", Long.toString(active))
                .attribute("trustedCAs", Integer.toString(nbCAs))
                .build();
    }

    /**
     * Uses the configured considerStaleHours as the liveness window.
     */
    @Override
    public boolean isServerAlive(long lastSeen) {
        return federationServiceFluxSinkAdapter.isServerAlive(
                configurationService.getConfiguration().getFederation().getOutbound().getConsiderStaleHours(), lastSeen);
    }

    @Override
    public boolean isServerMissedRemovedEvent(long lastSeen) {
        // No stored removal timestamp means capacity-driven deletion has not been recorded, so no
        // server can have missed it.
        Optional<ConfigModel> eventTimestampConfig = jfConfigService.getConfigOptional(FEDERATION_EVENT_REMOVED_TIMESTAMP_KEY);
        if (eventTimestampConfig.isEmpty()) return false;

        // The stored value is written by removeOutdatedEvents as a decimal string; a non-numeric
        // value would throw NumberFormatException here.
        long eventTimestamp = Long.parseLong(eventTimestampConfig.get().getConfig());
        // Example: stored 5,000 and lastSeen 4,000 give true, since events the server had not yet
        // received were deleted.
        return lastSeen < eventTimestamp;
    }
}
