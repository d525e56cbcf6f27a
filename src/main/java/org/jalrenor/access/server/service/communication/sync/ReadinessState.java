/*
 * Exposes a probe's health, trigger flag, type and last successful ping time.
 */
package org.jalrenor.access.server.service.communication.sync;

public interface ReadinessState {

    boolean isHealthy();

    boolean isTriggered();

    String getType();

    long getLastSuccessfulPing();

}
