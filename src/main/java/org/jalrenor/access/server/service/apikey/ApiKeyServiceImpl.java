/*
 * Manages a single API key per user. The key is stored as searchable custom user data under the
 * name "apiKey" through UsersService, and the crypto helper generates new keys. Whether creation
 * is blocked is read from the live security authentication configuration.
 */
package org.jalrenor.access.server.service.apikey;

import jakarta.ws.rs.InternalServerErrorException;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.security.crypto.JFrogCryptoHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ApiKeyServiceImpl implements ApiKeyService {

    private final UsersService usersService;
    private final InternalConfigurationServicePool configurationServicePool;

    @Autowired
    public ApiKeyServiceImpl(UsersService usersService, InternalConfigurationServicePool configurationServicePool) {
        this.usersService = usersService;
        this.configurationServicePool = configurationServicePool;
    }

    @Override
    public boolean isApiKeyCreationBlocked() {
        // The flag is read fresh from the configuration pool on each call, so configuration
        // changes apply on the next check.
        return configurationServicePool.getInternalConfigurationService().getConfiguration().getSecurity().getAuthentication().getDisableApiKeyCreation();
    }

    @Override
    public String upsertApiKey(String username) {
        String apiKey;
        try {
            apiKey = JFrogCryptoHelper.generateUniqueApiKeyToken();
        } catch (Exception e) {
            // Any failure while generating the key becomes an HTTP 500 for the caller, and nothing
            // is stored.
            throw new InternalServerErrorException("Failed to create ApiKey {}", e);
        }
        // Currently supporting only one api key per user
        usersService.createOrUpdateSearchableCustomDataAnonymous(username, "apiKey", apiKey, false);
        return apiKey;
    }

    @Override
    public String getApiKey(String username) {
        // Because of this default, an exception from the lookup yields an empty string rather than
        // reaching the caller.
        String apiKey = "";
        try {
            apiKey = usersService.getUserCustomDataAnonymous(username, "apiKey");
        } catch (Exception e) {
            log.debug("No Api key was found");
        }
        return apiKey;
    }

    @Override
    public void revokeApiKey(String username) {
        // Removes the same "apiKey" entry that upsertApiKey writes.
        usersService.removeSearchableCustomDataAnonymous(username, "apiKey");
    }
}
