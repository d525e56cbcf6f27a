package org.jalrenor.access.server.db.service;

import lombok.Builder;
import lombok.Value;

/**
 * Where and as whom to connect to the database, for the current tenant or the whole server.
 */
@Value
@Builder
public class DbConnectionDetails {
    String url;
    String username;
    String password;
    boolean cachePreparedStatementQueries;
}
