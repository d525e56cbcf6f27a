package org.jalrenor.access.server.service.communication.federation.provider.filter;

import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;

public interface FederationFilter {

  /**
   * Traditional synced federation filter.
   * It should always return false if federationChange is legacy (not continuous), is null or its entity type should be handled by true async continuous federation.
   *
   * @param change - Federation change to decide.
   * @return True if continuous federation server should pass the change.
   */
  boolean shouldFederate(FederationChange change);

  /**
   * By default null entity type means it should handle all continuous changes.
   *
   * @return The supported entity type if any. By default it handles all entities including legacy.
   */
  default FederationEntityType getEntityType() {
    return null;
  }
}
