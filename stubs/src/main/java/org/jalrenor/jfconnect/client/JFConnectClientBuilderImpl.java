// Stand-in for the platform's entitlement-connector client: builds the client for one node. The
// client checks its settings on init and then answers locally ("not entitled", no metrics settings).
package org.jalrenor.jfconnect.client;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.jfconnect.client.exception.JFConnectClientException;

public class JFConnectClientBuilderImpl implements JFConnectClientBuilder {
    private int routerPort;
    private String nodeId;
    private String serviceId;
    private TokenProvider tokenProvider;

    public static JFConnectClientBuilder newBuilder() {
        return new JFConnectClientBuilderImpl();
    }

    @Override
    public JFConnectClientBuilder routerPort(int routerPort) {
        this.routerPort = routerPort;
        return this;
    }

    @Override
    public JFConnectClientBuilder setIsExecutorShared(boolean executorShared) {
        return this;
    }

    @Override
    public JFConnectClientBuilder nodeId(String nodeId) {
        this.nodeId = nodeId;
        return this;
    }

    @Override
    public JFConnectClientBuilder serviceId(String serviceId) {
        this.serviceId = serviceId;
        return this;
    }

    @Override
    public JFConnectClientBuilder enableMetricsConfig(boolean enableMetricsConfig) {
        return this;
    }

    @Override
    public JFConnectClientBuilder tokenProvider(TokenProvider tokenProvider) {
        this.tokenProvider = tokenProvider;
        return this;
    }

    @Override
    public JFConnectClient create() {
        return new LocalClient(routerPort, nodeId, serviceId, tokenProvider);
    }

    private record LocalClient(int routerPort, String nodeId, String serviceId, TokenProvider tokenProvider)
            implements JFConnectClient {

        @Override
        public void init() {
            if (routerPort <= 0 || StringUtils.isAnyBlank(nodeId, serviceId) || tokenProvider == null) {
                throw new JFConnectClientException("JFConnect client needs a router port, node id, service id and token provider");
            }
        }

        @Override
        public EntitlementsClient entitlements() {
            return new EntitlementsClient();
        }

        @Override
        public MetricsConfigClient metricsConfig() {
            return new MetricsConfigClient();
        }

        @Override
        public void close(String tenantId) {
            // holds no connection
        }
    }
}
