/*
 * Stores OIDC provider configurations as JSON under "oidc.setting.<name>" keys in the config
 * service and manages each provider's identity mappings through a separate mapping service. Create
 * and update validate input against a TLS-enforcement flag that a configuration callback,
 * registered in the constructor, keeps current. Reads parse the stored JSON, and single-config
 * lookups also drop entries whose name is blank. Writes read the stored config back so callers get
 * the persisted form. Deleting a provider also deletes its mappings, and create and delete record
 * feature-adoption metrics.
 */
package org.jalrenor.access.server.service.oidc;

import io.vavr.control.Try;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.IdentityMapping;
import org.jalrenor.access.server.model.OIDCConfig;
import org.jalrenor.access.server.service.auth.oidc.OIDCService;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.integration.github.GithubOIDCConfig;
import org.jalrenor.access.server.service.jfconfig.JFConfigService;
import org.jalrenor.access.server.service.metrics.FeatureAdoptionMetricsService;
import org.jalrenor.access.server.service.platformconfig.OutdatedConfigurationException;
import org.jalrenor.access.server.service.projects.ProjectUtils;
import org.jalrenor.common.JsonUtils;
import org.springframework.stereotype.Service;

import static io.vavr.API.$;
import static io.vavr.API.Case;
import static io.vavr.Predicates.instanceOf;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

@Slf4j
@Service
public class OIDCServiceImpl implements OIDCService {
    /**
     * The OAuth token-exchange token-type URN that identifies an ID token.
     */
    public static final String SUBJECT_TOKE_TYPE = "urn:ietf:params:oauth:token-type:id_token";
    /**
     * Feature key that create and delete pass to the adoption metrics service.
     */
    private static final String FEATURE_OIDC_CONFIG_COUNT = "oidc_config";
    private final FeatureAdoptionMetricsService featureAdoptionMetricsService;
    private final JFConfigService jfConfigService;
    private final IdentityMappingService identityMappingService;
    private final OIDCOpenConfigurationCache oidcOpenConfigurationCache;

    /**
     * Not final because the configuration callback below rewrites it. Create and update validation
     * read it.
     */
    private boolean tlsEnforce;

    public OIDCServiceImpl(
            JFConfigService jfConfigService,
            IdentityMappingService identityMappingService,
            AccessInternalConfigurationService configurationService,
            FeatureAdoptionMetricsService featureAdoptionMetricsService,
            OIDCOpenConfigurationCache oidcOpenConfigurationCache,
            MultiTenantService multiTenantService
    ) {
        this.jfConfigService = jfConfigService;
        this.identityMappingService = identityMappingService;
        this.featureAdoptionMetricsService = featureAdoptionMetricsService;
        this.oidcOpenConfigurationCache = oidcOpenConfigurationCache;
        // The callback sets the flag from each configuration it receives, and it can only be true
        // outside multi-tenant mode. For example, with multi-tenancy enabled and enforceTls set to
        // true, the flag is still false.
        configurationService.registerAndExecute(
                AccessConfigurationKey.securityOidcEnforceTls,
                diff -> tlsEnforce = !multiTenantService.isEnabled() &&
                        diff.getNewConfiguration().getSecurity().getOidc().getEnforceTls());
    }

    public OIDCConfig createOIDCConfig(OIDCConfig oidcConfig) {
        OIDCUtils.validateOIDCConfigCreation(oidcConfig, tlsEnforce);
        // Failures are logged by name. An OutdatedConfigurationException from the store is
        // reported as AlreadyExistsException, while any other failure is rethrown unchanged by
        // get().
        OIDCConfig savedConfig = Try.of(() -> createConfig(oidcConfig))
                .onFailure(e -> log.error("Could not create new OIDC config `{}`", oidcConfig.name()))
                .mapFailure(Case($(instanceOf(OutdatedConfigurationException.class)),
                        e -> new AlreadyExistsException("Could not create new OIDC config `%s`".formatted(oidcConfig.name()))))
                .get();
        // Reached only after a successful save, so a failed create is not counted. The metric is
        // tagged with the provider type.
        featureAdoptionMetricsService.trackMetricIncreaseWithFeatureAdoption(FEATURE_OIDC_CONFIG_COUNT, "create", true, Map.of("provider_type", oidcConfig.providerType()));
        return savedConfig;
    }

    @Nonnull
    private OIDCConfig createConfig(OIDCConfig oidcConfig) {
        // implicit version init
        jfConfigService.setConfig(ConfigModel.newBuilder()
                .setConfigKey("oidc.setting." + oidcConfig.name())
                .setConfig(serialize(oidcConfig))
                .setRevision(1)
                .build());
        // Returns the stored form read back from the store, falling back to the input if the read
        // finds nothing or the stored name is blank.
        return getOIDCConfig(oidcConfig.name()).orElse(oidcConfig);
    }

    public OIDCConfig updateOIDCConfig(String name, OIDCConfig oidcConfig) {
        // make sure this exists
        getOIDCConfig(name).orElseThrow(() -> new NotFoundException("OIDC `%s` config is not exist".formatted(name)));
        // Validation runs after the existence check, so an unknown name yields NotFoundException
        // even when the payload is also invalid.
        OIDCUtils.validateOIDCConfigUpdate(oidcConfig, tlsEnforce);

        // The update function ignores the current value and writes the new config with its name
        // forced to the path name. For example, updating "okta" with a body named "x" still stores
        // the name "okta" under the "okta" key.
        jfConfigService.setConfigAtomic("oidc.setting." + name,
                currentConfig -> serialize(oidcConfig.toBuilder().name(name).build()));

        return getOIDCConfig(name).orElse(oidcConfig);
    }

    /**
     * Returns an empty result if there is no configuration with such a key or its name is blank.
     */
    @Override
    public Optional<OIDCConfig> getOIDCConfig(String name) {
        // The parsed name is checked rather than the key, so an entry stored with an empty name
        // field reads as missing.
        return jfConfigService.getConfigOptional("oidc.setting." + name)
                .map(ConfigModel::getConfig)
                .map(c -> JsonUtils.getInstance().readValue(c, OIDCConfig.class))
                .filter(config -> isNotBlank(config.name()));
    }

    @Override
    public Optional<OIDCConfig> getGithubOIDCConfig(String name) {
        // GitHub configs use their own key prefix and a wrapper type. An entry counts as present
        // only when its repository name is not blank, and only the inner OIDC config is returned.
        return jfConfigService.getConfigOptional("oidc.github.setting." + name)
                .map(ConfigModel::getConfig)
                .map(c -> JsonUtils.getInstance().readValue(c, GithubOIDCConfig.class))
                .filter(config -> isNotBlank(config.repository().name()))
                .map(GithubOIDCConfig::oidcConfig);
    }

    public List<OIDCConfig> getAllOIDCConfigurations() {
        // Blank payloads are skipped before parsing. Unlike getOIDCConfig, entries whose parsed
        // name is blank are not filtered out here.
        return jfConfigService.getConfigByPattern("oidc.setting.*").stream()
                .map(ConfigModel::getConfig)
                .filter(StringUtils::isNotBlank)
                .map(c -> JsonUtils.getInstance().readValue(c, OIDCConfig.class))
                .toList();
    }

    public void deleteOIDCConfig(String name) {
        // Existence goes through getOIDCConfig, so a stored entry with a blank name is reported as
        // not found and is left in place.
        if (getOIDCConfig(name).isEmpty()) {
            throw new NotFoundException("OIDC setting configuration not found. key: " + name);
        }
        jfConfigService.deleteConfig("oidc.setting." + name);
        // The identity mappings belong to the provider, so they are removed along with it
        identityMappingService.deleteAll(name);
        // The decrement carries no tags, unlike the create metric, which is tagged with the
        // provider type.
        featureAdoptionMetricsService.trackMetricDecreaseWithFeatureAdoption(FEATURE_OIDC_CONFIG_COUNT, "delete", true, Collections.emptyMap());
    }

    private String serialize(OIDCConfig oidcConfig) {
        return JsonUtils.getInstance().writeValueAsString(oidcConfig);
    }

    public IdentityMapping createIdentityMapping(String providerName, IdentityMapping identityMapping) {
        // The provider must exist before a mapping can be created under it. Update, find and
        // delete below pass straight to the mapping service without this check here.
        verifyProviderExist(providerName);
        return identityMappingService.create(providerName, identityMapping);
    }

    public IdentityMapping updateIdentityMapping(String providerName, String mappingName, IdentityMapping identityMapping) {
        return identityMappingService.update(providerName, mappingName, identityMapping);
    }

    private void verifyProviderExist(String providerName) {
        getOIDCConfig(providerName).orElseThrow(() -> new NotFoundException("OIDC config `%s` does not exist".formatted(providerName)));
    }

    public IdentityMapping getIdentityMappingByName(String providerName, String name) {
        return identityMappingService.find(providerName, name);
    }

    public List<IdentityMapping> getAllGlobalIdentityMappings(String providerName) {
        return identityMappingService.getAllGlobalIdentityMappings(providerName);
    }

    public List<IdentityMapping> getAllProjectsIdentityMappings(String providerName) {
        return identityMappingService.getAllProjectsIdentityMappings(providerName);
    }

    public List<IdentityMapping> getProjectIdentityMappings(String providerName, String projectKey) {
        return identityMappingService.getProjectIdentityMappings(providerName, projectKey);
    }

    public List<IdentityMapping> getAllIdentityMappings(String providerName) {
        // Every mapping passes the filter, and results are sorted by priority ascending, then by
        // creation time ascending. For example, two mappings with priority 1 created at 100 and 50
        // come out in the order 50, 100.
        return identityMappingService.getAllIdentityMappings(
                        providerName,
                        m -> true,
                        Comparator
                                .comparingInt(IdentityMapping::priority).thenComparingLong(IdentityMapping::created))
                .stream().toList();
    }

    public void deleteIdentityMapping(String providerName, String name) {
        identityMappingService.delete(providerName, name);
    }

    @Override
    public boolean hasIdentityMappingConfigure(String projectKey) {
        // Makes one project-mapping query per stored provider and stops at the first provider that
        // has a non-empty list for the project.
        return getAllOIDCConfigurations()
                .stream()
                .map(OIDCConfig::name)
                .anyMatch(configName -> !getProjectIdentityMappings(configName, projectKey).isEmpty());
    }

    public int countMappings(String providerName, @Nullable String projectKey) {
        // Only the size is used, so the comparator treats every pair as equal and imposes no
        // order.
        return identityMappingService.getAllIdentityMappings(
                providerName,
                (m) -> filterProject(projectKey, m),
                (o1, o2) -> 0).size();
    }

    /**
     * A null or blank project key counts every mapping. Otherwise a mapping counts if it belongs
     * to the default project or matches exactly. For example, key "p1" counts mappings for "p1"
     * plus the default-project ones.
     */
    private boolean filterProject(@Nullable String projectKey, IdentityMapping mapping) {
        if (StringUtils.isBlank(projectKey)) {
            return true;
        }
        return ProjectUtils.isDefault(mapping.projectKey()) || mapping.projectKey().equals(projectKey);
    }

    public OIDCDiscovery getOpenIdConfiguration(String name) {
        // A null useDefaultProxy is treated as false. A missing config raises
        // IllegalArgumentException here, not the NotFoundException used elsewhere.
        return getOIDCConfig(name)
                .map(
                        config -> oidcOpenConfigurationCache.getOidcConf(
                                config.issuerUrl(),
                                Optional.ofNullable(config.useDefaultProxy()).orElse(false)
                        ))
                .orElseThrow(() ->
                        new IllegalArgumentException("Failed to retrieve OIDC Discovery for config `%s` ".formatted(name))
                );
    }
}
