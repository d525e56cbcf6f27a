// Stand-in for the platform's eventing library: builds topic ids and entity messages.
package org.jalrenor.eventing.messagebus;

import org.jalrenor.eventing.facade.TopicId;

public final class MessageBusUtils {
    private MessageBusUtils() {
    }

    /**
     * The message-bus topic of an entity type: {@code mb_<entity type>} in the namespace.
     */
    public static TopicId getTopicID(String namespace, String entityType) {
        return new TopicId(namespace, "mb_" + entityType);
    }

    public static <T> EntityMessage<T> createMessage(String entityId, T entity, Operation operation, int version, long updatedTimestamp) {
        return new EntityMessage<>(entityId, entity, operation, version, updatedTimestamp);
    }
}
