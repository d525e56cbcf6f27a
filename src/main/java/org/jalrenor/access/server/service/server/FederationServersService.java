package org.jalrenor.access.server.service.server;

import java.util.List;
import java.util.Optional;

/**
 * The federation target servers (in the outbound configuration) and when each was last reached.
 */
public interface FederationServersService {

    void createServer(FederationServer serverSpec);

    void deleteServer(String serverUniqueName);

    void saveServerLastSeen(String serverName);

    Optional<Long> findServerLastSeen(String serverName);

    List<FederationServer> findAllServers();
}
