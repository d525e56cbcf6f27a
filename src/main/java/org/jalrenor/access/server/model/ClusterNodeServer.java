package org.jalrenor.access.server.model;

import com.jalrenor.commons.multitenantinfra.k8s.Node;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.common.ClockUtils;

/**
 * A server node found through Kubernetes discovery. It is reached by its IP; mtNode tells whether
 * it was found as a multi-tenant (rather than single-tenant) node. It carries no keys.
 */
@Value
@Builder
public class ClusterNodeServer implements Server {
    String id;
    long created;
    long modified;
    String uniqueName;
    String version;
    String privateKeyFingerprint;
    String caPrivateKeyFingerprint;
    long privateKeyLastModified;
    long lastHeartbeat;
    String ip;
    boolean mtNode;

    /**
     * The node is named by its Kubernetes name and counts as seen now.
     */
    public static ClusterNodeServer fromNode(Node node, boolean isMtNode) {
        long now = ClockUtils.epochMillis();
        return ClusterNodeServer.builder()
                .id(node.getName())
                .uniqueName(node.getName())
                .ip(node.getIp())
                .mtNode(isMtNode)
                .created(now)
                .modified(now)
                .lastHeartbeat(now)
                .build();
    }
}
