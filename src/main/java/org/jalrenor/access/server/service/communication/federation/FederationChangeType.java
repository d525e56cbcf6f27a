package org.jalrenor.access.server.service.communication.federation;

/**
 * What happened to a federated entity. syncBaseline carries the current state of an entity during
 * a full sync and is applied like an update.
 */
public enum FederationChangeType {
    add,
    update,
    delete,
    syncBaseline
}
