/*
 * Builds the outbox message that CasPublisher writes for one CAS user change, and supplies the
 * topic id for the access namespace. createEntityMessage makes the typed EntityMessage and stamps
 * it with the publisher's schema version. toFacadeMessages then wraps that message in a single
 * facade message: it is keyed by entity id and carries a schema-version header and the tenant. The
 * payload is JSON bytes of an EventMessage envelope whose entity is itself already-serialized JSON
 * bytes.
 */
package org.jalrenor.access.server.service.cas;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jalrenor.common.JsonUtils;
import org.jalrenor.eventing.facade.Message;
import org.jalrenor.eventing.facade.TopicId;
import org.jalrenor.eventing.messagebus.EntityMessage;
import org.jalrenor.eventing.messagebus.EventMessage;
import org.jalrenor.eventing.messagebus.MessageBusUtils;
import org.jalrenor.eventing.messagebus.Operation;

final class CasJfbusMessageConverter {

    private CasJfbusMessageConverter() {
    }

    static TopicId casTopicId() {
        return MessageBusUtils.getTopicID("access", CasPublisher.ENTITY_TYPE);
    }

    static List<Message> toFacadeMessages(EntityMessage<CasUserPayload> entityMessage, String tenantId) {
        // A non-positive updated timestamp (for example 0) falls back to the current time for the
        // message timestamp, but the raw value still goes into the serialized envelope unchanged.
        Instant timestamp = entityMessage.getUpdatedTimestamp() > 0
                ? Instant.ofEpochMilli(entityMessage.getUpdatedTimestamp())
                : Instant.now();
        Map<String, String> headers = new HashMap<>();
        // With SCHEMA_VERSION 1 the header value is the string "1".
        headers.put("x-schema-version", String.valueOf(CasPublisher.SCHEMA_VERSION));
        Message facadeMessage = Message.builder()
                .payload(serializePayload(entityMessage))
                .key(entityMessage.getEntityId())
                .payloadVersion(entityMessage.getVersion())
                .timestamp(timestamp)
                .headers(headers)
                .tenantId(tenantId)
                .build();
        // Exactly one message per entity change, in an immutable list.
        return List.of(facadeMessage);
    }

    private static byte[] serializePayload(EntityMessage<CasUserPayload> message) {
        try {
            // The entity is serialized to bytes first and embedded as a byte array, so consumers
            // must decode the envelope and then the entity.
            EventMessage eventMessage = EventMessage.builder()
                    .entityId(message.getEntityId())
                    .entity(JsonUtils.getInstance().valueToByteArray(message.getEntity()))
                    .version(message.getVersion())
                    .operation(message.getOperation())
                    .updatedTimestamp(message.getUpdatedTimestamp())
                    .build();
            return JsonUtils.getInstance().valueToByteArray(eventMessage);
        } catch (Exception e) {
            // Any serialization failure surfaces as IllegalStateException; CasPublisher.publish
            // catches it, logs it and counts it, so it never reaches the publisher's caller.
            throw new IllegalStateException("Failed to serialize CAS EntityMessage: " + e.getMessage(), e);
        }
    }

    static EntityMessage<CasUserPayload> createEntityMessage(String entityId, CasUserPayload payload,
                                                              Operation operation, long updatedTimestamp) {
        return MessageBusUtils.createMessage(entityId, payload, operation,
                CasPublisher.SCHEMA_VERSION, updatedTimestamp);
    }
}
