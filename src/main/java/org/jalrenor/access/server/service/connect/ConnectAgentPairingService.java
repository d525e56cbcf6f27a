package org.jalrenor.access.server.service.connect;

public interface ConnectAgentPairingService {

    /**
     * Creates a Connect Agent Pairing Token identified by the project key and deviceUUID.
     *
     * @param projectKey the project key we want to pair to.
     * @param deviceUUID the deviceUUID we want to pair to.
     * @return the pairing token
     */
    String createConnectAgentPairingToken(String projectKey, String deviceUUID);

    /**
     * Creates a Device Token.
     *
     * @param deviceUUID the device id we want the token to be associated with.
     * @return the token.
     */
    String createDeviceToken(String deviceUUID, long expiresIn);
}
