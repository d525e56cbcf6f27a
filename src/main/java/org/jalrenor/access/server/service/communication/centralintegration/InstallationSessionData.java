package org.jalrenor.access.server.service.communication.centralintegration;

/**
 * The secret of a GitHub app installation session.
 */
public record InstallationSessionData(String secret) {
}
