/*
 * Posts a USER_LOCKED event whenever a security change shows a user moving into the locked status,
 * and keeps the shared subscription cache current. Spring delivers security changes, platform
 * config updates and import or recovery events to the listeners. Multi-tenant mode suppresses both
 * event posting and the import or recovery refresh. Clients are created lazily: the config holder
 * is built once under a lock from system configuration, falling back to the general events
 * settings. After that, either one client per tenant id goes into a concurrent map, or a single
 * tenantless client is kept. All clients are closed on shutdown.
 */
package org.jalrenor.access.server.service.jfevent;

import static org.jalrenor.access.server.service.jfevent.DomainAndEventTypes.USER_DOMAIN;
import static org.jalrenor.access.server.service.jfevent.DomainAndEventTypes.USER_LOCKED;

import jakarta.annotation.PreDestroy;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.mapping.event.ImportEndEvent;
import org.jalrenor.access.server.model.mapping.event.RecoverFromStaleStatusEvent;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.configuration.EventConfigSpec;
import org.jalrenor.access.server.service.configuration.SystemConfiguration;
import org.jalrenor.access.server.service.jfconfig.JFConfigService;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigUpdate;
import org.jalrenor.access.server.service.security.SecurityChange;
import org.jalrenor.access.server.service.security.SecurityChangeType;
import org.jalrenor.access.server.service.security.SecurityChanges;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.common.opentracing.TraceHeaderInjectorImpl;
import org.jalrenor.event.client.EventClient;
import org.jalrenor.jfevent.components.Serializer;
import org.jalrenor.jfevent.components.SubscriptionFilterStrategy;
import org.slf4j.MDC;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

import oshi.util.tuples.Quartet;

@Slf4j
@Service
public class JFEventServiceImpl implements JFEventService {

    private final SubscriptionFilterStrategy<Object> filterStrategy;
    private final AccessServerEventStoreClient eventStoreClient;
    private final JFEventSerializersRegistry serializersRegistry;
    private final MultiTenantService multiTenantService;
    private final ConcurrentHashMap<String, EventClient> eventClientsMap;
    private final UsersService usersService;
    private final AccessNodeIdProvider accessNodeIdProvider;
    private final AccessInternalConfigurationService configurationService;
    private final InternalTokenService internalTokenService;
    /**
     * Guards both lazy initialisations; Java monitors are reentrant, so getConfigHolder can take
     * this lock again while getOrCreateEventClient already holds it.
     */
    private final Object lock = new Object();
    private EventConfigHolder eventConfigHolder;
    private EventClient singleTenantClient;

    public JFEventServiceImpl(AccessNodeIdProvider accessNodeIdProvider,
                              JFConfigService jfConfigService,
                              AccessInternalConfigurationService configurationService,
                              JFEventSerializersRegistry serializersRegistry,
                              InternalTokenService internalTokenService,
                              MultiTenantService multiTenantService, UsersService usersService) {
        this.multiTenantService = multiTenantService;
        this.usersService = usersService;
        // Matches every subscription for every payload.
        this.filterStrategy = (filterConfig, payload) -> true;
        this.serializersRegistry = serializersRegistry;
        // Owned here and passed through the holder to every EventConfig, so a single cache serves
        // all clients and the listeners below refresh it for all of them.
        this.eventStoreClient = new AccessServerEventStoreClient(jfConfigService);
        this.eventClientsMap = new ConcurrentHashMap<>();
        this.accessNodeIdProvider = accessNodeIdProvider;
        this.configurationService = configurationService;
        this.internalTokenService = internalTokenService;
    }

    private void triggerEvent(SecurityChange event) {
        // Read on every change, so toggling the events flag takes effect without rebuilding any
        // client.
        if (!configurationService.getConfiguration().getEvents().getEnabled()) {
            log.debug("Event is disabled, skipping event.");
            return;
        }
        if (isUserUpdate(event)) {
            log.trace("SecurityChange event is User Update");
            Serializer<Object> serializer = serializersRegistry.get(USER_DOMAIN);
            // Both casts assume a user update carries User objects as old and new data; any other
            // type throws ClassCastException.
            User previousUser = (User) event.getOldData();
            User newUser = (User) event.getData();
            // Only a transition counts: ACTIVE to LOCKED posts, while editing an already locked
            // user does not.
            if (isUserNewlyLocked(previousUser, newUser)) {
                log.trace("SecurityChange event is User Locked");
                boolean effectiveAdminUser = usersService.isEffectiveAdminUser(newUser);
                // Carries the new user state, whether that user is effectively an admin, and two
                // further flags fixed at false.
                Quartet<User, Boolean, Boolean, Boolean> payload = new Quartet<>(newUser, effectiveAdminUser, false, false);

                getOrCreateEventClient().postEvent(USER_DOMAIN, USER_LOCKED, payload, filterStrategy, serializer, "");
            }
        }
    }

    private static boolean isUserNewlyLocked(User previousUser, User newUser) {
        return previousUser.getStatus() != UserStatus.LOCKED && newUser.getStatus() == UserStatus.LOCKED;
    }

    private static boolean isUserUpdate(SecurityChange event) {
        return SecurityEntityType.users.equals(event.getEntityType()) && SecurityChangeType.update.equals(event.getChangeType());
    }

    @EventListener(classes = {SecurityChanges.class})
    public void onSecurityChanges(SecurityChanges event) {
        log.trace("Got {} SecurityChanges", event.getSecurityChangesList().size());
        // Checked before iterating, so no change in the batch is processed in multi-tenant mode.
        if (multiTenantService.isEnabled()) {
            // Events disabled for multi tenant
            return;
        }

        event.getSecurityChangesList().forEach(this::triggerEvent);
    }

    @EventListener(classes = {PlatformConfigUpdate.class})
    public void refreshCacheOnPlatformConfigUpdate(PlatformConfigUpdate event) {
        log.trace("Got PlatformConfigUpdate: {}", event);
        // Unlike the other listeners, this one is not gated on multi-tenant mode.
        eventStoreClient.onPlatformConfigUpdate(event);
    }

    @EventListener(classes = {ImportEndEvent.class, RecoverFromStaleStatusEvent.class})
    public void refreshCacheOnEvent(Object event) {
        if (multiTenantService.isEnabled()) {
            // Event subscriptions disabled for multi tenant
            return;
        }
        log.trace("Got event: {}", event);
        eventStoreClient.refreshCache();
    }

    @PreDestroy
    public void onDestroy() {
        // Per-tenant clients are closed first, then the single-tenant client if one was ever
        // created.
        eventClientsMap.values().forEach(EventClient::close);
        if (singleTenantClient != null) {
            singleTenantClient.close();
        }
    }

    @SneakyThrows
    @SuppressWarnings("ConstantConditions")
    private EventClient getOrCreateEventClient() {
        Optional<String> tenantIdOptional = multiTenantService.getId();
        if (tenantIdOptional.isPresent()) {
            String tenantId = tenantIdOptional.get();
            // Built on every call, including a new token provider, even when the tenant already
            // has a client; only the config captured on that tenant's first call is used.
            EventConfig eventConfig = new EventConfig(getConfigHolder(), tenantId);
            return eventClientsMap.computeIfAbsent(tenantId, id -> new EventClient(eventConfig));
        } else {
            synchronized (lock) {
                // Checked under the lock, so concurrent first events create exactly one tenantless
                // client.
                if (singleTenantClient == null) {
                    // No tenant id in single-tenant mode
                    EventConfig eventConfig = new EventConfig(getConfigHolder(), null);
                    singleTenantClient = new EventClient(eventConfig);
                }
                return singleTenantClient;
            }
        }
    }

    protected EventConfigHolder getConfigHolder() {
        // Fast path once the holder exists, without taking the lock.
        if (eventConfigHolder != null) {
            return eventConfigHolder;
        }
        synchronized (lock) {
            // Re-checked under the lock, so two threads that both passed the first check build
            // only one holder.
            if (eventConfigHolder != null) {
                return eventConfigHolder;
            }

            // The supplier supplies the uber-trace-id value from the MDC of the current thread.
            TraceHeaderInjectorImpl traceHeaderInjector = new TraceHeaderInjectorImpl(() -> MDC.get("uber-trace-id"));
            SystemConfiguration systemConfiguration = configurationService.getSystemConfiguration();
            EventConfigSpec eventConfig = systemConfiguration.getEventConfig();
            // A zero in system configuration means unset. For example, system 0 with a general
            // setting of 10 gives 10, while system 5 gives 5; token rotation below follows the
            // same rule.
            int connectionTimeoutSeconds = (eventConfig.getConnectionTimeoutSeconds() != 0) ?
                    eventConfig.getConnectionTimeoutSeconds() :
                    configurationService.getConfiguration().getEvents().getConnectionTimeoutSeconds();
            long tokenRotationSeconds = (eventConfig.getTokenRotationSeconds() != 0) ?
                    eventConfig.getTokenRotationSeconds() :
                    configurationService.getConfiguration().getEvents().getTokenRotationSeconds();
            // Built only once, so later configuration changes do not reach clients created
            // afterwards while this service instance lives.
            eventConfigHolder = EventConfigHolder.builder()
                    .serviceId(accessNodeIdProvider.getAccessServerId().getFormattedName())
                    .grpcTarget("localhost:" + systemConfiguration.getRouterPort())
                    .headerInjector(traceHeaderInjector)
                    .internalTokenService(internalTokenService)
                    .store(eventStoreClient)
                    .connectionTimeoutSeconds(connectionTimeoutSeconds)
                    .tokenRotationSeconds(tokenRotationSeconds)
                    .build();
            return eventConfigHolder;
        }
    }
}
