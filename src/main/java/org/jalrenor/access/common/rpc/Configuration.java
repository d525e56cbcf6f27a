package org.jalrenor.access.common.rpc;

import io.grpc.Metadata;

/**
 * gRPC metadata keys shared by the clients and servers of this program.
 */
public final class Configuration {
    public static final Metadata.Key<String> JF_TOKEN_AUTHORIZATION_KEY =
            Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);
    public static final Metadata.Key<String> JF_TENANT_ID_KEY =
            Metadata.Key.of("x-jfrog-tenant-id", Metadata.ASCII_STRING_MARSHALLER);
    /**
     * "kind/version" of the calling client, e.g. "java/7.100.0".
     */
    public static final Metadata.Key<String> CLIENT_VERSION_KEY =
            Metadata.Key.of("x-access-client-version", Metadata.ASCII_STRING_MARSHALLER);

    private Configuration() {
    }
}
