package org.jalrenor.access.server.service.registry;

import org.jalrenor.access.token.JwtToken;

/**
 * Joins a service (or a router) to this server with a JWT signed with the join key.
 */
public interface JoinService {

    /**
     * @return the service's token
     */
    JwtToken join(String jwtStr, String userAgent);

    /**
     * As {@link #join}, after checking the router's check URL and node; the reply also carries
     * the router's signed TLS certificate.
     *
     * @param override skip the check for a clashing node
     */
    JwtToken joinRouter(String jwtStr, String userAgent, boolean override);
}
