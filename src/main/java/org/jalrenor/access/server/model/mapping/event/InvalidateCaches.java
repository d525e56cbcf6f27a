package org.jalrenor.access.server.model.mapping.event;

/**
 * Asks every entity cache to drop its content.
 */
public class InvalidateCaches {
}
