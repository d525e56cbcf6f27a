/*
 * Saves two servers with the same old heartbeat and checks that deleteStaleServers removes the one
 * not named while keeping the named one.
 */
package org.jalrenor.access.server.service.db;

import static org.assertj.core.api.Assertions.assertThat;

import org.jalrenor.access.server.model.NodeServerImpl;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.junit.jupiter.api.Test;

/**
 * Servers (access_servers) through the program's storage service on Derby: the stale-server clean-up of the
 * scheduled stale-token job, which no job test reaches.
 */
class ClusterStorageTest {

    @Test
    void staleServersGoExceptTheNamedOne() {
        ServerStorageService servers = AccessTestServer.bean(ServerStorageService.class);
        servers.saveServer(server("cl-live").lastHeartbeat(5).build());
        servers.saveServer(server("cl-stale").lastHeartbeat(5).build());

        // The cutoff of 10 is above both heartbeats of 5, so only the exclusion keeps cl-live;
        // isPositive allows other stale rows in the shared database to go as well.
        assertThat(servers.deleteStaleServers(10, "cl-live")).isPositive();
        assertThat(servers.findServerByUniqueName("cl-stale")).isEmpty();
        assertThat(servers.findServerByUniqueName("cl-live")).isPresent();
        // Removes cl-live so that no test row stays behind; true means a row was deleted.
        assertThat(servers.deleteServer("cl-live")).isTrue();
    }

    private static NodeServerImpl.Builder server(String name) {
        // Every server gets the same version and fingerprints and the current time as its key
        // modification time; only the name and heartbeat differ per test.
        return NodeServerImpl.builder().uniqueName(name).version("7.1").privateKeyFingerprint("fp-1")
                .caPrivateKeyFingerprint("ca-fp").privateKeyLastModified(System.currentTimeMillis());
    }
}
