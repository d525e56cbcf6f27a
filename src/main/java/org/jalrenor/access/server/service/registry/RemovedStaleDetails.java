/*
 * Carries two counts of removed stale items, admin tokens and topology nodes, exposed through
 * Lombok-generated getters and an all-arguments constructor.
 */
package org.jalrenor.access.server.service.registry;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"removedAdminTokenCount", "removedTopologyNodesCount"})))
public class RemovedStaleDetails {
    private int removedAdminTokenCount;
    private int removedTopologyNodesCount;
}
