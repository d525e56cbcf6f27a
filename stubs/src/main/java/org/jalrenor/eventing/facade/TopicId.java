// Stand-in for the platform's eventing library: a message-bus topic (namespace and entity type).
package org.jalrenor.eventing.facade;

public record TopicId(String namespace, String entityType) {
    @Override
    public String toString() {
        return namespace + "." + entityType;
    }
}
