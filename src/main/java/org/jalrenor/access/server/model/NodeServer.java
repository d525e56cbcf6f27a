package org.jalrenor.access.server.model;

/**
 * A server row of this cluster, with its numeric node id.
 */
public interface NodeServer extends Server {
    int getNodeId();
}
