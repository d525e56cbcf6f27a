package org.jalrenor.access.server.model.mapping.event;

/**
 * Published before a query that reads all entities of a type, so caches can prefetch.
 */
public class PreFindAllQuery {
}
