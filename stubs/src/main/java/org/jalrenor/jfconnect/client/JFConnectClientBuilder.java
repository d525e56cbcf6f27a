// Stand-in for the platform's entitlement-connector client: builder of a client for this node.
package org.jalrenor.jfconnect.client;

public interface JFConnectClientBuilder {
    JFConnectClientBuilder routerPort(int routerPort);

    JFConnectClientBuilder setIsExecutorShared(boolean executorShared);

    JFConnectClientBuilder nodeId(String nodeId);

    JFConnectClientBuilder serviceId(String serviceId);

    JFConnectClientBuilder enableMetricsConfig(boolean enableMetricsConfig);

    JFConnectClientBuilder tokenProvider(TokenProvider tokenProvider);

    JFConnectClient create();
}
