/*
 * Declares management of named OIDC provider configurations and of the identity mappings kept
 * under each provider, which are global or tied to a project key. Mappings are addressed by
 * provider name plus mapping name. The discovery document of a provider is fetched by its
 * configuration name.
 */
package org.jalrenor.access.server.service.auth.oidc;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Optional;

import org.jalrenor.access.server.model.IdentityMapping;
import org.jalrenor.access.server.model.OIDCConfig;
import org.jalrenor.access.server.service.oidc.OIDCDiscovery;

/**
 * OIDC provider configurations and their identity mappings.
 */
public interface OIDCService {

    OIDCConfig createOIDCConfig(OIDCConfig oidcConfig);

    /**
     * The name is passed separately from the config body, so the name picks the stored config to
     * replace.
     */
    OIDCConfig updateOIDCConfig(String name, OIDCConfig oidcConfig);

    Optional<OIDCConfig> getOIDCConfig(String name);

    Optional<OIDCConfig> getGithubOIDCConfig(String name);

    List<OIDCConfig> getAllOIDCConfigurations();

    void deleteOIDCConfig(String name);

    IdentityMapping createIdentityMapping(String providerName, IdentityMapping identityMapping);

    IdentityMapping updateIdentityMapping(String providerName, String mappingName, IdentityMapping identityMapping);

    IdentityMapping getIdentityMappingByName(String providerName, String name);

    List<IdentityMapping> getAllGlobalIdentityMappings(String providerName);

    List<IdentityMapping> getAllProjectsIdentityMappings(String providerName);

    List<IdentityMapping> getProjectIdentityMappings(String providerName, String projectKey);

    List<IdentityMapping> getAllIdentityMappings(String providerName);

    void deleteIdentityMapping(String providerName, String name);

    boolean hasIdentityMappingConfigure(String projectKey);

    /**
     * The project key may be null.
     */
    int countMappings(String providerName, @Nullable String projectKey);

    OIDCDiscovery getOpenIdConfiguration(String name);
}
