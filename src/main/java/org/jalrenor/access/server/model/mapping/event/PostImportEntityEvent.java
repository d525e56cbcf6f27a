package org.jalrenor.access.server.model.mapping.event;

import lombok.Value;

/**
 * Published after the entities of one kind (its backup key) were imported.
 */
@Value
public class PostImportEntityEvent {
    String entityType;
}
