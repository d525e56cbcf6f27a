package org.jalrenor.access.server.model;

import lombok.Builder;
import lombok.ToString;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * A proxy configuration. services is a comma separated list of the service ids that use it; the
 * platform default proxy serves every service.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
public class ProxySetting {
    String key;
    String host;
    int port;
    String username;
    @ToString.Exclude
    String password;
    String ntHost;
    String domain;
    String redirectedToHosts;
    boolean platformDefault;
    String services;
}
