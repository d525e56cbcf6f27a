package org.jalrenor.access.server.service.registry;

import java.util.List;
import java.util.Set;

import org.jalrenor.access.token.JwtAccessToken;

/**
 * Issues the tokens of joined service nodes and removes those of nodes that left.
 */
public interface ServiceTokenProvider {

    /**
     * Registers the node and issues its token; the node's previous tokens are revoked.
     */
    JwtAccessToken join(String serviceId, String nodeId, String version, String revision);

    /**
     * Issues a token with no node registered for it.
     */
    JwtAccessToken joinWithoutNodeRegistration(String serviceId);

    /**
     * @return whether the node was registered
     */
    boolean removeTokenAndNode(String serviceId, String nodeId);

    /**
     * Revokes the tokens of nodes last seen before the cutoff or no longer listed.
     *
     * @return the number of tokens removed
     */
    int removeTokensForStaleNodes(long cutoffTime, Set<String> nodeIds, List<String> serviceTypesToExclude);
}
