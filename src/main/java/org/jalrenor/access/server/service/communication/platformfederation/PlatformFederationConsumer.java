/*
 * Receives federation entity events and hands each data change to the applier registered for its
 * entity type. The constructor indexes the appliers by type. Once ReadyForPropagationEvent fires,
 * init starts one consumer per indexed type and registers a tenant-removal listener that stops
 * them all. consume filters each message and applies it, and destroy closes the client on
 * shutdown.
 */
package org.jalrenor.access.server.service.communication.platformfederation;

import com.jalrenor.platformfederation.client.PlatformFederationClient;
import com.jalrenor.platformfederation.client.clienttypes.EntityMessage;
import com.jalrenor.platformfederation.client.clienttypes.EntityOperation;
import com.jalrenor.platformfederation.client.options.ConsumeOptions;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.model.mapping.jackson.ModelMappingHelper;
import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.communication.federation.applier.FederationEntityApplier;
import org.jalrenor.access.server.service.communication.sync.ReadyForPropagationEvent;
import org.jalrenor.common.JsonUtils;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@Conditional(PlatformFederationCondition.class)
public class PlatformFederationConsumer {
    private final PlatformFederationClient federationClient;
    private final MultiTenantService multiTenantService;
    private final AccessNodeIdProvider accessNodeIdProvider;
    /**
     * Keyed by each applier's getType(). Collectors.toMap throws IllegalStateException if two
     * appliers report the same type, so construction fails on duplicates.
     */
    private final Map<FederationEntityType, FederationEntityApplier> providers;
    private final JsonUtils jsonUtils;

    public PlatformFederationConsumer(PlatformFederationClient federationClient,
                                      MultiTenantService multiTenantService,
                                      AccessNodeIdProvider accessNodeIdProvider,
                                      List<FederationEntityApplier> providers,
                                      ModelMappingHelper mappingHelper) {
        this.federationClient = federationClient;
        this.multiTenantService = multiTenantService;
        this.accessNodeIdProvider = accessNodeIdProvider;
        // This tolerant mapper is passed through ConsumeOptions to every consumer started in init.
        this.jsonUtils = mappingHelper.createTolerantJsonMapper();
        this.providers = providers.stream()
                .collect(Collectors.toMap(FederationEntityApplier::getType, Function.identity()));
    }

    @EventListener(ReadyForPropagationEvent.class)
    public void init() {
        log.debug("Initializing platform federation consumer");
        // When the client isn't ready, neither the tenant listener nor any consumer is registered,
        // and nothing in this class tries again later.
        if (!federationClient.isReady()) {
            log.warn("Platform federation consumer isn't ready");
            return;
        }

        multiTenantService.listenToTenantRemoved("access_platform_federation_consumer", tenantId -> {
            log.info("Tenant {} removed, stopping federation consumers for its context", tenantId);
            // Stops the consumer for every known type by its config name, whichever tenant was
            // removed; the tenant id is only logged.
            providers.keySet().forEach(type -> federationClient.stopConsumer(type.getConfigName()));
        });

        ConsumeOptions consumeOptions = ConsumeOptions.builder()
                .jsonUtils(jsonUtils)
                .build();
        // A failure to start one consumer is logged and doesn't prevent starting the others
        providers.keySet()
                .forEach(type -> {
                    try {
                        log.debug("Starting federation consumer for entity type {}", type);
                        // Each type's consumer is named by the type's config name and delivers
                        // FederationChange entities to consume.
                        federationClient.consumeEntityEvents(FederationChange.class, type.getConfigName(), this::consume, consumeOptions);
                        log.debug("Finished init federation consumer for entity type {}", type);
                    }
                    catch (Exception e) {
                        log.warn("Error starting federation consumer for entity type {}", type, e);
                    }
                });
    }

    private void consume(EntityMessage<FederationChange> message)  {
        EntityOperation operation = message.getOperation();
        // Messages are dropped with a log entry in this order: null operation, non-data operation,
        // null entity, then no applier for the type. Each of these cases returns normally.
        if (operation == null) {
            log.warn("Received platform federation message with null operation, skipping (entityId={}, key={}, traceId={}, tenantId={})",
                    message.getEntityId(), message.getKey(), message.getTraceId(), message.getTenantId());
            return;
        }
        if (!operation.isDataOperation()) {
            log.debug("Skipping non-data platform federation message (operation={}, entityId={}, key={}, traceId={}, fullSyncJobId={})",
                    operation, message.getEntityId(), message.getKey(), message.getTraceId(), message.getFullSyncJobId());
            return;
        }

        FederationChange change = message.getEntity();
        if (change == null) {
            log.warn("Received platform federation message with null entity, skipping (operation={}, entityId={}, key={}, traceId={}, fullSyncJobId={})",
                    operation, message.getEntityId(), message.getKey(), message.getTraceId(), message.getFullSyncJobId());
            return;
        }

        FederationEntityType entityType = change.getEntityType();
        log.debug("Consuming {} change from platform federation consumer", entityType);

        FederationEntityApplier provider = providers.get(entityType);
        if (provider == null) {
            log.warn("No provider found for federation change of type {}", entityType);
            return;
        }

        try {
            log.debug("Applying federation change of type {}; id {}", entityType, change.getId());
            // Applies the change as a one-element list, passing this server's formatted id and
            // false.
            provider.apply(List.of(change), accessNodeIdProvider.getAccessServerId().getFormattedName(), false);
        } catch (Exception e) {
            log.warn("Failed to apply federation change of type {}: {}. Platform federation will retry.",
                    entityType, e.getMessage());
            log.debug("Failed to apply federation change: {}", change, e);
            // Unlike the skips above, a failure to apply is rethrown, so it propagates out of the
            // handler; the warning above expects the federation platform to retry the message.
            throw new IllegalStateException("Failed to apply federation change: " + e.getMessage(), e);
        }
        log.info("Finished processing {} federation change", entityType);
    }

    @PreDestroy
    public void destroy() {
        log.debug("Destroying platform federation consumer");
        try {
            // Close failures are only logged, so they don't interrupt bean destruction.
            federationClient.close();
            log.info("Closed platform federation consumer");
        } catch (Exception e) {
            log.warn("Failed to close platform federation consumer", e);
        }
    }

}
