package org.jalrenor.access.server.config.mutable;

/**
 * A named piece of binary data shared by the cluster nodes.
 */
public interface AccessSharedData {
    String getName();

    byte[] getData();
}
