/*
 * Turns the registration records into service-registry protobuf messages and sends them through a
 * blocking stub. setChannel must run first, because the stub stays null until then. Registration
 * sends the service and node ids, the endpoints with their routes, and the health check;
 * unregistration sends only the two ids.
 */
package org.jalrenor.access.router;

import com.jalrenor.access.v1.serviceregistry.ServiceRegistryGrpc;
import com.jalrenor.access.v1.serviceregistry.Serviceregistry;

import io.grpc.ManagedChannel;

import javax.annotation.Nonnull;

import org.jalrenor.access.router.registration.Endpoint;
import org.jalrenor.access.router.registration.LocalEndpoint;
import org.jalrenor.access.router.registration.RoutePath;
import org.jalrenor.access.router.registration.RouterRegistrationData;
import org.springframework.stereotype.Component;

/**
 * Registers this node with the router's service registry over the channel RouterConfiguration hands in.
 */
@Component
public class RouterGrpcClientImpl implements RouterGrpcClient {

    /**
     * Replaced on each setChannel call; every request goes through whichever stub was set last.
     */
    private ServiceRegistryGrpc.ServiceRegistryBlockingStub registry;

    @Override
    public void registerService(@Nonnull RouterRegistrationData routerRegistrationData) {
        // A blocking call, so it waits for the router's reply; gRPC failures surface as
        // StatusRuntimeException.
        registry.registerService(Serviceregistry.RegisterServiceRequest.newBuilder()
                .setServiceId(routerRegistrationData.serviceId().getFormattedName())
                .setNodeId(routerRegistrationData.nodeId())
                .addAllEndpoints(routerRegistrationData.endpoints().stream().map(RouterGrpcClientImpl::toProto).toList())
                .setHealthCheck(toProto(routerRegistrationData.healthCheck()))
                .build());
    }

    /**
     * The registrar passes null when it skipped registration: then there is nothing to unregister.
     */
    @Override
    public void unregisterService(RouterRegistrationData routerRegistrationData) {
        if (routerRegistrationData == null) {
            return;
        }
        registry.unregisterService(Serviceregistry.UnregisterServiceRequest.newBuilder()
                .setServiceId(routerRegistrationData.serviceId().getFormattedName())
                .setNodeId(routerRegistrationData.nodeId())
                .build());
    }

    @Override
    public void setChannel(ManagedChannel channel) {
        registry = ServiceRegistryGrpc.newBlockingStub(channel);
    }

    private static Serviceregistry.LocalEndpoint toProto(LocalEndpoint endpoint) {
        return Serviceregistry.LocalEndpoint.newBuilder()
                .setPort(endpoint.port())
                .setProtocol(Serviceregistry.EndpointProtocol.valueOf(endpoint.protocol().name()))
                .addAllRoutes(endpoint.routes().stream().map(RouterGrpcClientImpl::toProto).toList())
                .build();
    }

    private static Serviceregistry.RoutePath toProto(RoutePath route) {
        // Protobuf setters reject null, so a null pattern or rewrite prefix makes the build throw
        // NullPointerException.
        return Serviceregistry.RoutePath.newBuilder().setPathPattern(route.pathPattern()).setRewritePrefix(route.rewritePrefix()).build();
    }

    private static Serviceregistry.Endpoint toProto(Endpoint endpoint) {
        // A null path fails the same way.
        return Serviceregistry.Endpoint.newBuilder().setPort(endpoint.port()).setPath(endpoint.path()).build();
    }
}
