package org.jalrenor.access.server.model.mapping.event;

/**
 * Published after an import (restore) of the server's data ended; cached data must be reloaded.
 */
public class ImportEndEvent {
}
