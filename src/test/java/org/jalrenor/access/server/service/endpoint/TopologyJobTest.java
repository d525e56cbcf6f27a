/*
 * Drives the topology service with hand-built heartbeat nodes: recording, listing, looking up and
 * deleting them, and the recovery event this server raises for its own node. record takes the
 * nodes of one heartbeat and reports how many were saved and deleted. A later heartbeat from the
 * same router without a node removes that node.
 */
package org.jalrenor.access.server.service.endpoint;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.model.EndpointImpl;
import org.jalrenor.access.server.model.ServiceNode;
import org.jalrenor.access.server.model.ServiceNodeImpl;
import org.jalrenor.access.server.model.mapping.event.RecoverFromStaleStatusEvent;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The topology of service nodes the program records from heartbeats.
 */
class TopologyJobTest {

    /**
     * Static, so the listener added in a test is registered on the same context that the service
     * runs in.
     */
    private static final ConfigurableApplicationContext context = AccessTestServer.context();
    private final TopologyService topology = context.getBean(TopologyService.class);

    /**
     * Every node comes from router tp-router, has one plain endpoint on the given port, and is
     * stamped with the current time as both created and last updated.
     */
    private static ServiceNode node(ServiceId serviceId, String nodeId, String state, int port) {
        long now = System.currentTimeMillis();
        return ServiceNodeImpl.builder().serviceId(serviceId).nodeId(nodeId).routerId("tp-router").state(state)
                .created(now).lastUpdated(now).version("7.1").ip("10.0.0.9")
                .endpoints(List.of(EndpointImpl.builder().port(port).secure(false).paths(List.of("/repo")).build()))
                .build();
    }

    @Test
    void heartbeatsAreRecordedListedAndDeleted() {
        ServiceId repo = new ServiceId("jfrt", "tp-1");
        ServiceId scanner = new ServiceId("jfxr", "tp-2");
        // Two nodes saved and none deleted.
        assertThat(topology.record(node(repo, "tp-node-1", "HEALTHY", 8081),
                node(scanner, "tp-node-2", "REGISTERING", 8000))).isEqualTo(new HeartbeatReport(2, 0));
        // With false, the listing leaves out the REGISTERING node, yet the lookup by service name
        // and node id below still finds it.
        assertThat(topology.getTopology(false)).extracting(ServiceNode::getNodeId).contains("tp-node-1").doesNotContain("tp-node-2");
        assertThat(topology.getTopologyNode(scanner.getFormattedName(), "tp-node-2")).isPresent();

        // the next heartbeat of the router no longer holds tp-node-2 (an updated endpoint counts as saved and deleted)
        assertThat(topology.record(node(repo, "tp-node-1", "HEALTHY", 8081))).isEqualTo(new HeartbeatReport(1, 2));
        // Gone, because the second heartbeat did not hold it.
        assertThat(topology.getTopologyNode(scanner.getFormattedName(), "tp-node-2")).isEmpty();
        // The endpoint was replaced rather than added to, so there is still one port.
        assertThat(topology.getTopologyNode(repo.getFormattedName(), "tp-node-1"))
                .hasValueSatisfying(n -> assertThat(n.getEndpoints()).extracting(ServiceNode.Endpoint::getPort).containsExactly(8081));

        // true because the node existed.
        assertThat(topology.deleteNode(repo, "tp-node-1")).isTrue();
        assertThat(topology.getTopologyNode(repo.getFormattedName(), "tp-node-1")).isEmpty();
    }

    @Test
    void thisNodeBackToHealthyRaisesTheRecoveryEvent() {
        AccessNodeIdProvider ids = context.getBean(AccessNodeIdProvider.class);
        AtomicInteger recoveries = new AtomicInteger();
        // The listener counts each recovery event published on the context.
        context.addApplicationListener(ApplicationListener.forPayload((RecoverFromStaleStatusEvent e) -> recoveries.incrementAndGet()));

        // This server's own node goes first unhealthy, then healthy twice.
        topology.record(node(ids.getAccessServerId(), ids.getId(), "UNHEALTHY", 8040));
        topology.record(node(ids.getAccessServerId(), ids.getId(), "HEALTHY", 8040));
        topology.record(node(ids.getAccessServerId(), ids.getId(), "HEALTHY", 8040));
        // Removes the node this test recorded under the server's own id.
        topology.deleteNode(ids.getAccessServerId(), ids.getId());

        // Only the change from unhealthy to healthy counts; the repeated healthy heartbeat raises
        // nothing.
        assertThat(recoveries).hasValue(1);
    }
}
