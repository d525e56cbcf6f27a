/*
 * Declares a service interface with no methods, so implementations need provide nothing.
 */
package org.jalrenor.access.server.service.jfevent;

public interface JFEventService {
}
