package org.jalrenor.access.server.service.db;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Set;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.key.master.status.DbMasterKeyStatus;
import org.jalrenor.access.key.master.status.DbMasterKeyStatus.DbMasterKeyStatusEnum;
import org.jalrenor.access.server.db.entity.DbNode;
import org.jalrenor.access.server.model.EndpointImpl;
import org.jalrenor.access.server.model.NodeServer;
import org.jalrenor.access.server.model.NodeServerImpl;
import org.jalrenor.access.server.model.ServiceNode;
import org.jalrenor.access.server.model.ServiceNodeImpl;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.junit.jupiter.api.Test;

/**
 * Servers, topology and nodes (access_servers, access_topology, access_nodes) and the master key status
 * (access_master_key_status) through the program's storage services on Derby.
 */
class ClusterStorageTest {

    @Test
    void serversHeartbeatAndStaleOnesGo() {
        ServerStorageService servers = AccessTestServer.bean(ServerStorageService.class);
        NodeServer live = servers.saveServer(server("cl-live").build());
        servers.saveServer(server("cl-stale").lastHeartbeat(5).build());
        assertThat(live.getId()).isNotBlank();
        assertThat(servers.heartbeat("cl-live")).isTrue();
        assertThat(servers.findServerByUniqueName("cl-live").orElseThrow().getLastHeartbeat()).isPositive();
        servers.saveServer(NodeServerImpl.buildFrom(live).privateKeyFingerprint("fp-2").build());
        assertThat(servers.findServerByUniqueName("cl-live").orElseThrow().getPrivateKeyFingerprint()).isEqualTo("fp-2");

        assertThat(servers.deleteStaleServers(10, "cl-live")).isPositive();
        assertThat(servers.findServerByUniqueName("cl-stale")).isEmpty();
        assertThat(servers.deleteServer("cl-live")).isTrue();
        assertThat(servers.findAllServers()).extracting(NodeServer::getUniqueName).doesNotContain("cl-live");
    }

    @Test
    void topologyAndNodesAreRefreshedAndFound() {
        TopologyStorageService topology = AccessTestServer.bean(TopologyStorageService.class);
        ServiceNode node = ServiceNodeImpl.builder().serviceId(ServiceId.fromFormattedName("jfrt@cl01"))
                .nodeId("cl-node").routerId("cl-router").state("HEALTHY").version("7.1").ip("127.0.0.1")
                .created(System.currentTimeMillis()).lastUpdated(System.currentTimeMillis())
                .endpoints(List.of(EndpointImpl.builder().port(8081).paths(List.of("/artifactory")).build())).build();
        assertThat(topology.insertServiceNode(node)).isEqualTo(1);
        assertThat(topology.getTopologyNode("jfrt@cl01", "cl-node")).hasValueSatisfying(found ->
                assertThat(found.getEndpoints()).extracting(ServiceNode.Endpoint::getPort).containsExactly(8081));

        // A refresh from the router keeps what it still reports, adds the new and drops the rest.
        ServiceNode moved = ServiceNodeImpl.buildFrom(node)
                .endpoints(List.of(EndpointImpl.builder().port(9091).paths(List.of("/artifactory")).build())).build();
        TopologyStorageService.RefreshResult result = topology.refreshServiceNode(moved);
        assertThat(result.getCreatedCount()).isEqualTo(1);
        assertThat(result.getDeleteCount()).isEqualTo(1);
        assertThat(topology.getTopologyNode("jfrt@cl01", "cl-node").orElseThrow().getEndpoints())
                .extracting(ServiceNode.Endpoint::getPort).containsExactly(9091);
        assertThat(topology.deleteServiceNode(moved)).isTrue();

        AccessNodesStorage nodes = AccessTestServer.bean(AccessNodesStorage.class);
        nodes.upsert(DbNode.builder().id("cl-node").serviceId("jfrt@cl01").version("7.1").created(1L).build());
        nodes.upsert(DbNode.builder().id("cl-node").serviceId("jfrt@cl01").version("7.2").created(1L).build());
        assertThat(nodes.findByNodeIdAndServiceType("cl-node", "jfrt")).extracting(DbNode::getVersion)
                .containsExactly("7.2");
        assertThat(nodes.findStaleNodes(10, Set.of("other-node"))).extracting(DbNode::getId).contains("cl-node");
        assertThat(nodes.delete("cl-node", "jfrt@cl01")).isTrue();
    }

    @Test
    void masterKeyStatusIsStoredOnceAtStart() {
        MasterKeyStorageService masterKeys = AccessTestServer.bean(MasterKeyStorageService.class);
        DbMasterKeyStatus status = masterKeys.getMasterKeyStatus();
        assertThat(status.getStatus()).isEqualTo(DbMasterKeyStatusEnum.on);
        assertThat(status.getSetByNodeId()).isEqualTo(AccessTestServer.NODE_ID);
        assertThat(masterKeys.isKeyExists(status.getKid())).isTrue();
        assertThat(masterKeys.isKeyExists("cl-other-kid")).isFalse();
        assertThat(masterKeys.insertMasterKeyStatus(new DbMasterKeyStatus("cl-other-kid", DbMasterKeyStatusEnum.on,
                "cl-node", 0))).isFalse();
    }

    private static NodeServerImpl.Builder server(String name) {
        return NodeServerImpl.builder().uniqueName(name).version("7.1").privateKeyFingerprint("fp-1")
                .caPrivateKeyFingerprint("ca-fp").privateKeyLastModified(System.currentTimeMillis());
    }
}
