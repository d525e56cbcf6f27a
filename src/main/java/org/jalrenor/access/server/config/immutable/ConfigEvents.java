package org.jalrenor.access.server.config.immutable;

/**
 * Events section: an enabled flag, a connection timeout and a token rotation period.
 */
public interface ConfigEvents {
    boolean getEnabled();
    int getConnectionTimeoutSeconds();
    long getTokenRotationSeconds();
}
