package org.jalrenor.access.server;

/**
 * The start-up sequence of the server.
 */
public interface AccessServerBootstrap {

    /**
     * @return true once the start-up sequence has completed
     */
    boolean isReady();
}
