package org.jalrenor.access.server.service.apikey;

/**
 * A user's API key: create or replace, read, revoke.
 */
public interface ApiKeyService {

    boolean isApiKeyCreationBlocked();

    String upsertApiKey(String username);

    String getApiKey(String username);

    void revokeApiKey(String username);
}
