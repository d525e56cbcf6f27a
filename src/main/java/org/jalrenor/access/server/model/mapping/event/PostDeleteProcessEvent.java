package org.jalrenor.access.server.model.mapping.event;

import lombok.Value;

/**
 * Published after an entity was deleted, so caches drop it; entityType is the entity kind
 * ("users", "groups", ...) and name the deleted entity's name.
 */
@Value
public class PostDeleteProcessEvent {
    String entityType;
    String name;
}
