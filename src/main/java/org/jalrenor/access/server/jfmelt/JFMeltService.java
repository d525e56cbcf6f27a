package org.jalrenor.access.server.jfmelt;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.jfmelt.client.EmitEventRequest;
import com.jalrenor.jfmelt.client.EventType;
import com.jalrenor.jfmelt.client.JFMeltClient;
import com.jalrenor.jfmelt.client.JFMeltException;
import com.jalrenor.jfmelt.client.TenantIdProvider;
import com.jalrenor.jfmelt.client.ValidationException;

import jakarta.annotation.PreDestroy;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.service.configuration.SystemConfiguration;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.springframework.stereotype.Service;

/**
 * Emits Snowplow analytics events through the JFMelt client. Callers only have to call
 * {@link #publish}.
 */
@Service
@Slf4j
public class JFMeltService {

    /**
     * Sent as the service name of every event; the node id is the service id.
     */
    private static final String SERVICE_NAME = "jfac";
    // Added to every event that includes JPD context.
    private static final String JPD_ID_KEY = "jpd_id";

    private final SystemConfiguration systemConfiguration;
    private final MultiTenantService multiTenantService;
    private final AccessNodeIdProvider accessNodeIdProvider;
    private final InternalTokenService internalTokenService;

    // volatile because init() and shutdown() set it while publish() may read it from other threads.
    private volatile JFMeltClient jfMeltClient;

    public JFMeltService(
        SystemConfiguration systemConfiguration,
        MultiTenantService multiTenantService,
        AccessNodeIdProvider accessNodeIdProvider,
        InternalTokenService internalTokenService
    ) {
        this.systemConfiguration = systemConfiguration;
        this.multiTenantService = multiTenantService;
        this.accessNodeIdProvider = accessNodeIdProvider;
        this.internalTokenService = internalTokenService;
    }

    /** Idempotent — no-op when JFMelt is disabled or the client is already initialised. */
    public void init() {
        if (!systemConfiguration.isJfmeltEnabled()) {
            log.info("JFMelt is disabled; events will not be published");
            return;
        }
        if (jfMeltClient != null) {
            log.debug("JFMelt client already initialised; skipping");
            return;
        }
        try {
            // Assigned only on success, so after a failure the field stays null and a later init
            // call retries.
            jfMeltClient = createClient();
            log.info("JFMelt client ready");
        } catch (Exception e) {
            // Init failures are non-fatal; publish() drops events while there is no client.
            log.warn("JFMelt client init failed; events will be dropped. Reason: {}", e.toString(), e);
        }
    }

    @PreDestroy
    public void shutdown() {
        // One read of the volatile so the null check and the shutdown act on the same client.
        JFMeltClient current = jfMeltClient;
        if (current == null) {
            return;
        }
        try {
            current.shutdown();
        } catch (Exception e) {
            log.warn("JFMelt client shutdown failed: {}", e.toString(), e);
        } finally {
            // Cleared even if shutdown throws, so publish stops emitting and a later init can
            // build a new client.
            jfMeltClient = null;
        }
    }

    /** Validates, enriches with {@code jpd_id}, and emits. Failures are logged and swallowed. */
    public void publish(JFMeltEvent event) {
        if (event == null || StringUtils.isAnyBlank(event.eventName(), event.schemaUri())) {
            log.debug("Skipping JFMelt emit: invalid event");
            return;
        }
        // Local copy: a concurrent shutdown nulling the field cannot cause a null dereference
        // before emit.
        JFMeltClient current = jfMeltClient;
        if (current == null) {
            // Disabled, init failed or already shut down.
            return;
        }
        try {
            current.emitEvent(buildRequest(event));
            log.debug("Emitted JFMelt event: {}", event.eventName());
        } catch (ValidationException e) {
            log.warn("JFMelt validation error for event {}: {} - {}", event.eventName(), e.getField(), e.getReason());
        } catch (JFMeltException e) {
            log.warn("JFMelt emit failed for event {}", event.eventName(), e);
        }
    }

    private JFMeltClient createClient() {
        // Throws in multi-tenant mode without a meta-tenant id; init catches that and leaves no
        // client.
        String metaTenantId = multiTenantService.isEnabled() ? resolveMetaTenantId() : null;
        String nodeId = accessNodeIdProvider.getId();

        // Pin the tenant id to the SaaS technical server name when one is configured;
        // otherwise the provider reads the tenant id from the MDC on each emit.
        TenantIdProvider tenantIdProvider = systemConfiguration
            .getSaasTechnicalServerName()
            .filter(StringUtils::isNotBlank)
            .map(TenantIdProvider::fixed)
            .orElseGet(TenantIdProvider::fromMDC);

        JFMeltJfbusTokenProvider tokenProvider = new JFMeltJfbusTokenProvider(
            multiTenantService,
            internalTokenService,
            metaTenantId
        );

        log.info(
            "Initialising JFMelt client (mt={}, nodeId={}, metaTenantId={})",
            multiTenantService.isEnabled(),
            nodeId,
            metaTenantId
        );

        return JFMeltClient
            .builder()
            .serviceName(SERVICE_NAME)
            .serviceId(nodeId)
            .routerPort(systemConfiguration.getRouterPort())
            .tokenProvider(tokenProvider)
            .tenantIdProvider(tenantIdProvider)
            .multiTenant(multiTenantService.isEnabled(), metaTenantId)
            .build();
    }

    /** Returns the configured meta-tenant id; fails when none is configured. */
    private String resolveMetaTenantId() {
        // A blank configured id counts as missing.
        return multiTenantService
            .getMetaTenantId()
            .filter(StringUtils::isNotBlank)
            .orElseThrow(() ->
                new IllegalStateException(
                    "JFMelt requires a meta-tenant id in multi-tenant mode but none is configured"
                )
            );
    }

    private EmitEventRequest buildRequest(JFMeltEvent event) {
        // jpd_id is put first, then the event payload is copied in (its entries may override it).
        // A null event payload is treated as empty.
        Map<String, Object> payload = new LinkedHashMap<>();
        if (event.includesJpdContext()) {
            payload.put(JPD_ID_KEY, resolveJpdId());
        }
        Map<String, Object> eventPayload = event.toPayload();
        if (eventPayload != null) {
            payload.putAll(eventPayload);
        }

        EmitEventRequest.Builder builder = EmitEventRequest
            .builder()
            .eventType(EventType.SNOWPLOW)
            .eventName(event.eventName())
            .schema(event.schemaUri())
            .payload(payload);

        // A null or empty list leaves anonymization unset on the builder.
        var anonymized = event.anonymizedFieldKeys();
        if (anonymized != null && !anonymized.isEmpty()) {
            builder.anonymizeFieldKeys(anonymized);
        }
        return builder.build();
    }

    /**
     * In multi-tenant mode the active tenant id; otherwise (or when there is none) the SaaS
     * technical server name, falling back to the access server id.
     */
    private String resolveJpdId() {
        // A blank tenant id is ignored, as if there were no tenant context.
        if (multiTenantService.isEnabled()) {
            String tenantId = multiTenantService
                .getOptionalTenantContext()
                .map(TenantContext::getId)
                .filter(StringUtils::isNotBlank)
                .orElse(null);
            if (tenantId != null) {
                return tenantId;
            }
        }
        // Example: with server name "acme" this returns "acme"; if it is absent or blank, the
        // access server's formatted name.
        return systemConfiguration
            .getSaasTechnicalServerName()
            .filter(StringUtils::isNotBlank)
            .orElseGet(() -> accessNodeIdProvider.getAccessServerId().getFormattedName());
    }
}
