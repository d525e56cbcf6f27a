// Stand-in for the platform's eventing library: produces messages on the message bus.
package org.jalrenor.eventing.facade;

import java.util.List;

public interface EventingFacade {
    /**
     * Stores the messages in the transactional outbox (in the caller's transaction, if any); the
     * outbox scheduler sends them to the bus later.
     */
    void produceViaOutbox(List<Message> messages, TopicId topicId, String tenantId);
}
