package org.jalrenor.access.server.model;

/**
 * An access server node that takes part in cluster sync.
 */
public interface Server {
    String getId();

    long getCreated();

    long getModified();

    String getUniqueName();

    String getVersion();

    String getPrivateKeyFingerprint();

    String getCaPrivateKeyFingerprint();

    long getPrivateKeyLastModified();

    long getLastHeartbeat();
}
