package org.jalrenor.access.server.model;

/**
 * One custom-data value with its flags.
 */
public interface CustomDatum {
    String getValue();

    boolean isSensitive();

    /**
     * Cluster-local values are not sent to federated servers.
     */
    boolean isClusterLocal();
}
