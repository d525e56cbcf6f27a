/*
 * Immutable holder pairing a change with its entity and the matching stored entity; toBuilder
 * makes altered copies.
 */
package org.jalrenor.access.server.service.communication.federation.applier;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.service.communication.federation.FederationChange;

@Builder(toBuilder = true)
@Value
public class DbEntityWithFederationChange<T> {
    FederationChange change;
    T entity;
    T dbEntity;
}
