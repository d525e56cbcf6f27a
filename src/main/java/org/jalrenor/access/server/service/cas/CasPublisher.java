package org.jalrenor.access.server.service.cas;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.TenantContextProvider;
import org.jalrenor.access.server.service.metrics.FeatureAdoptionMetricsService;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.eventing.facade.EventingFacade;
import org.jalrenor.eventing.facade.Message;
import org.jalrenor.eventing.messagebus.EntityMessage;
import org.jalrenor.eventing.messagebus.Operation;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Conditional;

/**
 * Publishes CAS user events to the {@code access}:{@value #ENTITY_TYPE}
 * topic via the transactional outbox.
 *
 * <p>Wraps the eventing facade produce call in a try-catch: CAS propagation is best-effort
 * and must never throw into the caller. Failures are logged + metric-incremented and
 * swallowed.
 */
@Slf4j
@Conditional(CasOutboxCondition.class)
public class CasPublisher {

    /**
     * This value is used both as the EntityMessage version and as the x-schema-version header, so
     * changing it changes both.
     */
    static final int SCHEMA_VERSION = 1;
    /**
     * Together with "access", this forms the topic id used by casTopicId.
     */
    static final String ENTITY_TYPE = "cas_user";
    static final String OUTBOX_WRITE_FAILED = "CAS_OUTBOX_WRITE_FAILED";

    // Metric labels for FeatureAdoptionMetricsService.
    static final String CAS_FEATURE = "cas";
    static final String OUTBOX_PUBLISH_ACTION = "outbox_publish";

    private final EventingFacade eventingFacade;
    private final TenantContextProvider tenantContextProvider;
    private final CasOutboxSchemaInitializer schemaInitializer;
    private final FeatureAdoptionMetricsService metricsService;

    public CasPublisher(
            @Qualifier("casEventingFacade") EventingFacade eventingFacade,
            @Qualifier("casTenantProvider") TenantContextProvider tenantContextProvider,
            CasOutboxSchemaInitializer schemaInitializer,
            FeatureAdoptionMetricsService metricsService) {
        this.eventingFacade = eventingFacade;
        this.tenantContextProvider = tenantContextProvider;
        this.schemaInitializer = schemaInitializer;
        this.metricsService = metricsService;
    }

    public void publish(String entityId, CasUserPayload entityPayload,
                        Operation operation, long updatedTimestamp, String changeType) {
        // The tenant id is read once and reused for the schema key, the message tenant, the
        // produce call and the logs.
        String tenantId = tenantContextProvider.getTenantId();
        try {
            // Make sure the outbox schema exists before producing; cached per tenant,
            // so the cost on the hot path is one map lookup.
            schemaInitializer.ensureInitialized(tenantId);

            // In MT mode a blank tenant id has already thrown in ensureInitialized, which is
            // caught below, so nothing is produced.
            EntityMessage<CasUserPayload> entityMessage = CasJfbusMessageConverter.createEntityMessage(entityId, entityPayload, operation, updatedTimestamp);
            List<Message> messages = CasJfbusMessageConverter.toFacadeMessages(entityMessage, tenantId);
            eventingFacade.produceViaOutbox(messages, CasJfbusMessageConverter.casTopicId(), tenantId);
            log.info("CAS: event saved to outbox — entityId={}, operation={}, tenantId={}",
                    entityId, operation, tenantId);
        } catch (Exception e) {
            // log.error WITHOUT throwing — see class-level note about best-effort propagation.
            log.error("{} entityId={} operation={} tenantId={} changeType={} errorClass={} errorMessage={}",
                    OUTBOX_WRITE_FAILED, entityId, operation, tenantId, changeType,
                    e.getClass().getSimpleName(), e.getMessage(), e);
            // Only failures are counted, with success set to false. The success path never touches
            // the metric.
            metricsService.trackMetricIncrease("adoption", CAS_FEATURE, OUTBOX_PUBLISH_ACTION, false, Map.of());
        }
    }

    /**
     * Serialize a {@link CasUserPayload} to JSON. Returns {@code null} if the input is null.
     */
    @Nullable
    public static String toJson(@Nullable CasUserPayload payload) {
        // Null in gives null out, so fromJson(toJson(null)) stays null.
        if (payload == null) {
            return null;
        }
        return JsonUtils.getInstance().writeValueAsString(payload);
    }

    /**
     * Deserialize a JSON string back to a {@link CasUserPayload}. Returns {@code null} if
     * the input is null, matching {@code toJson}'s null semantics.
     */
    @Nullable
    public static CasUserPayload fromJson(@Nullable String json) {
        if (json == null) {
            return null;
        }
        // This mirrors toJson, so fromJson(toJson(p)) round-trips through the same JsonUtils
        // mapper.
        return JsonUtils.getInstance().readValue(json, CasUserPayload.class);
    }
}
