// Stand-in for the platform's eventing library: sends messages of the topics it owns to the bus.
package org.jalrenor.eventing.jfbus.producer;

import java.util.List;

import org.jalrenor.eventing.facade.Message;
import org.jalrenor.eventing.facade.TopicId;

public interface ProducerRegistry {
    void produce(TopicId topicId, List<Message> messages);
}
