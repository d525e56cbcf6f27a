/*
 * Immutable holder pairing a change with its entity and a string key; toBuilder makes altered
 * copies.
 */
package org.jalrenor.access.server.service.communication.federation.applier;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.service.communication.federation.FederationChange;

@Builder(toBuilder = true)
@Value
public class EnrichedFederationChange<T> {
    FederationChange change;
    T entity;
    String key;
}
