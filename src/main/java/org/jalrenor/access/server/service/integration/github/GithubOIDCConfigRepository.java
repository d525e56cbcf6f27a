/*
 * Declares storage of GithubOIDCConfig records and IdentityMapping values, each keyed by a
 * repository full name. It offers bulk upserts, per-key reads returned as Optionals, and per-key
 * deletes.
 */
package org.jalrenor.access.server.service.integration.github;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;

import org.jalrenor.access.server.model.IdentityMapping;

/**
 * Stored GitHub OIDC configurations and identity mappings, keyed by repository full name.
 */
public interface GithubOIDCConfigRepository {

    List<GithubOIDCConfig> getConfigs();

    Optional<GithubOIDCConfig> getConfig(String repoFullName);

    Optional<IdentityMapping> getMapping(String repoFullName);

    /**
     * The map goes from repository full name to the new pull request data for that repository.
     */
    void updatePRData(Map<String, GithubPRData> prData);

    void upsertConfigs(List<GithubOIDCConfig> configs);

    void upsertMappings(List<IdentityMapping> configMappings);

    /**
     * The change is given as a UnaryOperator over IdentityMapping. Here it targets one
     * repository's mapping; updateAllMappings applies one to every stored mapping.
     */
    void upsertMapping(String repoFullName, UnaryOperator<IdentityMapping> converter);

    void updateAllMappings(UnaryOperator<IdentityMapping> converter);

    void deleteMapping(String fullName);

    void deleteConfig(String fullName);
}
