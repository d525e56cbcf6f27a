package org.jalrenor.access.token;

/**
 * Custom claims of the join request a joining service signs with the join key, and of the signed
 * reply.
 */
public enum JoinCustomClaims {
    kid,
    serviceId,
    nodeId,
    nodeIp,
    checkUrl,
    publicKey,
    skipNodeRegistration,
    token,
    rootCert,
    signedCert,
    tlsEnabled,
    tlsMinimalVersion;

    public String getClaimName() {
        return name();
    }
}
