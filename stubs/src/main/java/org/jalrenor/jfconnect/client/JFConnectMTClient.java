// Stand-in for the platform's entitlement-connector client in multi-tenant mode: one client per
// tenant, built on init from the ids and token provider current for that tenant.
package org.jalrenor.jfconnect.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.jalrenor.jfconnect.client.exception.JFConnectClientException;

public class JFConnectMTClient implements JFConnectClient {
    private final JFConnectClientBuilder builder;
    private final Supplier<String> tenantIdSupplier;
    private final Supplier<String> nodeIdSupplier;
    private final Supplier<String> serviceIdSupplier;
    private final Supplier<TokenProvider> tokenProviderSupplier;
    private final Map<String, JFConnectClient> clients = new ConcurrentHashMap<>();

    public JFConnectMTClient(JFConnectClientBuilder builder, Supplier<String> tenantIdSupplier, Supplier<String> nodeIdSupplier,
                             Supplier<String> serviceIdSupplier, Supplier<TokenProvider> tokenProviderSupplier) {
        this.builder = builder;
        this.tenantIdSupplier = tenantIdSupplier;
        this.nodeIdSupplier = nodeIdSupplier;
        this.serviceIdSupplier = serviceIdSupplier;
        this.tokenProviderSupplier = tokenProviderSupplier;
    }

    @Override
    public void init() {
        JFConnectClient client;
        synchronized (builder) {
            client = builder.nodeId(nodeIdSupplier.get())
                    .serviceId(serviceIdSupplier.get())
                    .tokenProvider(tokenProviderSupplier.get())
                    .create();
        }
        client.init();
        clients.put(tenantIdSupplier.get(), client);
    }

    @Override
    public EntitlementsClient entitlements() {
        return current().entitlements();
    }

    @Override
    public MetricsConfigClient metricsConfig() {
        return current().metricsConfig();
    }

    @Override
    public void close(String tenantId) {
        JFConnectClient client = clients.remove(tenantId);
        if (client != null) {
            client.close(tenantId);
        }
    }

    private JFConnectClient current() {
        JFConnectClient client = clients.get(tenantIdSupplier.get());
        if (client == null) {
            throw new JFConnectClientException("JFConnect client is not initialized for tenant " + tenantIdSupplier.get());
        }
        return client;
    }
}
