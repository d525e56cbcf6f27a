/*
 * Wraps one security configuration, set once through the Lombok-generated constructor.
 */
package org.jalrenor.access.server.bootstrap.model;

import lombok.Data;

@Data
public final class SecurityBootstrap {
    private final SecurityConfigurationModel security;
}
