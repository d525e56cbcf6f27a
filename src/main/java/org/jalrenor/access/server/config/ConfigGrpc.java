/*
 * Read-only gRPC settings: an enabled flag, and a diff against another instance.
 */
package org.jalrenor.access.server.config;

import org.apache.commons.lang3.builder.DiffResult;

public interface ConfigGrpc {
    boolean isGrpcEnabled();
    DiffResult diff(ConfigGrpc other);
}
