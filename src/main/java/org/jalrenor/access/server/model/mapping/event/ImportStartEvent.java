package org.jalrenor.access.server.model.mapping.event;

/**
 * Published before an import (restore) of the server's data starts.
 */
public class ImportStartEvent {
}
