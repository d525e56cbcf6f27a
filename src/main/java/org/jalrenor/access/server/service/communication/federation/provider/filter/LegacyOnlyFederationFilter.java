/*
 * Marker subtype of FederationFilter that adds no methods of its own.
 */
package org.jalrenor.access.server.service.communication.federation.provider.filter;

public interface LegacyOnlyFederationFilter extends FederationFilter{
}
