package org.jalrenor.access.server.db.entity;

import lombok.Value;

/**
 * A row of access_federation_servers: the last time a peer server was synchronized successfully.
 */
@Value
public class DbFederationServer {
    String name;
    long lastSuccess;
}
