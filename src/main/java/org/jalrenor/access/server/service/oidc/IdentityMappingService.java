/*
 * Stores OIDC identity mappings as JSON config entries, one per provider and mapping name, and
 * reads them back through the same key scheme. Create and update first validate the claims and the
 * token spec's username and groups patterns, setting a complexity flag for each pattern, before
 * writing. Create records a success or failure adoption metric, and update rejects any change of
 * project key. Reads drop entries that cannot yield a named mapping, and list reads filter by
 * project key and sort by priority. Delete checks admin or project-admin rights against the stored
 * mapping before removing it and recording a decrease metric.
 */
package org.jalrenor.access.server.service.oidc;

import io.vavr.API;
import io.vavr.Predicates;
import io.vavr.control.Try;

import jakarta.validation.constraints.NotNull;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.IdentityMapping;
import org.jalrenor.access.server.service.jfconfig.JFConfigService;
import org.jalrenor.access.server.service.metrics.FeatureAdoptionMetricsService;
import org.jalrenor.access.server.service.platformconfig.OutdatedConfigurationException;
import org.jalrenor.access.server.service.projects.ProjectAdminAuthenticator;
import org.jalrenor.access.server.service.token.OIDCTokenRequestEntityModel;
import org.jalrenor.common.JsonUtils;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class IdentityMappingService {

    /**
     * Prefix of every mapping key; the full key is prefix + provider + "." + mapping name, so
     * provider p1 and mapping m1 give oidc.identitymapping.p1.m1.
     */
    public static final String IDENTITY_MAPPING_CONF_KEY = "oidc.identitymapping.";

    /**
     * Pattern-type labels appear in the IllegalArgumentException message (for example "Invalid
     * groupsPattern: ...") and in debug logs.
     */
    private static final String PATTERN_TYPE_USERNAME = "usernamePattern";
    private static final String PATTERN_TYPE_GROUPS = "groupsPattern";
    /**
     * Words used only when logging a pattern's complexity flag.
     */
    private static final String COMPLEX = "complex";
    private static final String NOT_COMPLEX = "not complex";

    private final JFConfigService jfConfigService;
    private final JsonUtils jsonUtils;
    private final FeatureAdoptionMetricsService featureAdoptionMetricsService;
    private final ProjectAdminAuthenticator projectAdminAuthenticator;

    public IdentityMappingService(JFConfigService jfConfigService,
                                  FeatureAdoptionMetricsService featureAdoptionMetricsService, ProjectAdminAuthenticator projectAdminAuthenticator) {
        this.jfConfigService = jfConfigService;
        this.featureAdoptionMetricsService = featureAdoptionMetricsService;
        this.projectAdminAuthenticator = projectAdminAuthenticator;
        this.jsonUtils = JsonUtils.getInstance();
    }

    /**
     * Claim and pattern validation run before the Try, so their exceptions are neither logged nor
     * counted as failed adoption. Inside the Try, an OutdatedConfigurationException is turned into
     * AlreadyExistsException, and any other failure is rethrown unchanged by get() after being
     * logged and tracked.
     */
    IdentityMapping create(String providerName, IdentityMapping identityMapping) {
        OIDCUtils.validateClaims(identityMapping.claims());
        validateAndSetComplexPatternFlags(identityMapping, null);
        return Try.of(() -> createMapping(providerName, identityMapping))
                .onSuccess(mapping -> trackAdoption(providerName, identityMapping, true))
                .onFailure(e -> {
                    log.error("Could not create new Identity mapping `%s`"
                            .formatted(identityMapping.name()));
                    trackAdoption(providerName, identityMapping, false);
                })
                .mapFailure(
                        API.Case(
                                API.$(Predicates.instanceOf(OutdatedConfigurationException.class)),
                                e -> new AlreadyExistsException("Could not create new Identity mapping `%s`"
                                        .formatted(identityMapping.name()))))
                .get();
    }

    /**
     * Increments the adoption metric for the create action, labelled with provider and mapping
     * name; the success flag separates good and failed creates.
     */
    private void trackAdoption(String providerName, IdentityMapping identityMapping, boolean success) {
        featureAdoptionMetricsService.trackMetricIncreaseWithFeatureAdoption(
                "oidc_identity_mapping",
                "create",
                success,
                Map.of(
                        OIDCBackofficeMetricsLabels.PROVIDER_NAME, providerName,
                        OIDCBackofficeMetricsLabels.MAPPING_NAME, identityMapping.name()));
    }

    private IdentityMapping createMapping(String providerName, IdentityMapping identityMapping) {
        // A new entry is written with revision 1 under the provider-and-name key.
        String configKey = IDENTITY_MAPPING_CONF_KEY + providerName + "." + identityMapping.name();
        jfConfigService.setConfig(ConfigModel.newBuilder()
                .setConfigKey(configKey)
                .setConfig(serialize(identityMapping))
                .setRevision(1L)
                .build());
        // Returns the stored value as read back, falling back to the input when the read finds
        // nothing or a blank name.
        return getIdentityMapping(configKey).orElse(identityMapping);
    }

    /**
     * The mapping must already exist, because find throws NotFoundException otherwise. The stored
     * mapping is passed on so that changes in pattern complexity can be logged.
     */
    IdentityMapping update(String providerName, String mappingName, IdentityMapping identityMapping) {
        OIDCUtils.validateClaims(identityMapping.claims());
        IdentityMapping current = find(providerName, mappingName);
        // Objects.equals treats two null keys as equal, so a mapping without a project key can
        // still be updated. Moving a mapping to another project is rejected.
        if (!Objects.equals(identityMapping.projectKey(), current.projectKey())) {
            throw new IllegalArgumentException("Project key mismatch, " +
                    "The requested project key doesn't match the existing project key.");
        }
        validateAndSetComplexPatternFlags(identityMapping, current);
        String configKey = IDENTITY_MAPPING_CONF_KEY + providerName + "." + mappingName;
        // The previous value is ignored, so the write replaces the whole entry. The name is forced
        // to the path's mappingName so that the JSON name always matches the key's suffix.
        jfConfigService.setConfigAtomic(configKey, prevValueIgnored -> serialize(identityMapping.toBuilder().name(mappingName).build()));
        return getIdentityMapping(configKey).orElse(identityMapping);
    }

    IdentityMapping find(String providerName, String name) {
        String configKey = IDENTITY_MAPPING_CONF_KEY + providerName + "." + name;
        return getIdentityMapping(configKey)
                .orElseThrow(() -> new NotFoundException("Identity mapping `%s` under `%s` does not exist".formatted(name, providerName)));
    }

    /**
     * Empty when no entry exists or when the stored JSON has a blank name; such an entry counts as
     * absent for find, update and delete.
     */
    Optional<IdentityMapping> getIdentityMapping(String configKey) {
        return jfConfigService.getConfigOptional(configKey)
                .map(ConfigModel::getConfig)
                .map(config -> jsonUtils.readValue(config, IdentityMapping.class))
                .filter(config-> StringUtils.isNotBlank(config.name()));
    }

    /**
     * Loads every entry whose key matches the provider's prefix pattern, then filters and sorts.
     * Blank config strings are skipped before parsing, but unlike getIdentityMapping this does not
     * check the parsed name.
     */
    List<IdentityMapping> getAllIdentityMappings(String providerName,
                                                 Predicate<IdentityMapping> filter,
                                                 Comparator<IdentityMapping> comparator) {
        return jfConfigService.getConfigByPattern(IDENTITY_MAPPING_CONF_KEY + providerName + ".%")
                .stream()
                .map(ConfigModel::getConfig)
                .filter(StringUtils::isNotBlank)
                .map(config -> jsonUtils.readValue(config, IdentityMapping.class))
                .filter(filter)
                .sorted(comparator)
                .toList();
    }

    /**
     * A mapping is global when its project key is blank or equals "default" in any letter case.
     * Results sort by ascending priority, then by older created first: (2,30), (1,20), (1,10)
     * order as (1,10), (1,20), (2,30).
     */
    List<IdentityMapping> getAllGlobalIdentityMappings(String providerName) {
        return this.getAllIdentityMappings(providerName,
                identityMapping -> StringUtils.isBlank(identityMapping.projectKey())
                        || "default".equalsIgnoreCase(identityMapping.projectKey()),
                Comparator.comparingInt(IdentityMapping::priority)
                        .thenComparingLong(IdentityMapping::created));
    }

    /**
     * Exact complement of the global filter: a non-blank project key other than any casing of
     * "default".
     */
    List<IdentityMapping> getAllProjectsIdentityMappings(String providerName) {
        return this.getAllIdentityMappings(providerName,
                identityMapping -> !StringUtils.isBlank(identityMapping.projectKey())
                        && !"default".equalsIgnoreCase(identityMapping.projectKey()),
                Comparator.comparingInt(IdentityMapping::priority)
                        .thenComparingLong(IdentityMapping::created));
    }

    /**
     * Case-sensitive exact match on the project key, so "Default" matches only mappings stored as
     * "Default" and never blank ones.
     */
    List<IdentityMapping> getProjectIdentityMappings(String providerName, @NotNull String projectKey) {
        return this.getAllIdentityMappings(providerName,
                identityMapping -> Objects.equals(projectKey, identityMapping.projectKey()),
                Comparator.comparingInt(IdentityMapping::priority)
                        .thenComparingLong(IdentityMapping::created));
    }

    /**
     * find runs first, so a missing mapping throws NotFoundException before the permission check.
     * Rights are checked against the stored project key. The decrease metric is recorded only
     * after deleteConfig returns.
     */
    void delete(String providerName, String name) {
        IdentityMapping identityMapping = find(providerName, name);
        projectAdminAuthenticator.assertAdminOrProjectAdminWithManageResource(identityMapping.projectKey());
        jfConfigService.deleteConfig(IDENTITY_MAPPING_CONF_KEY + providerName + "." + name);
        featureAdoptionMetricsService.trackMetricDecreaseWithFeatureAdoption(
                "oidc_identity_mapping",
                "delete",
                true,
                Map.of(
                        OIDCBackofficeMetricsLabels.PROVIDER_NAME, providerName,
                        OIDCBackofficeMetricsLabels.MAPPING_NAME, name));
    }

    /**
     * Unlike delete, this performs no permission check and records no metrics. Keys are rebuilt
     * from each stored mapping's name field. The no-op comparator is harmless because the keys are
     * collected into a set.
     */
    void deleteAll(String providerName) {
        Set<String> configKeys = this.getAllIdentityMappings(providerName, m -> true, (m1, m2) -> 0).stream()
                .map(identityMapping -> IDENTITY_MAPPING_CONF_KEY + providerName + "." + identityMapping.name())
                .collect(Collectors.toSet());
        jfConfigService.deleteConfigs(configKeys);
    }

    private String serialize(IdentityMapping identityMapping) {
        return jsonUtils.writeValueAsString(identityMapping);
    }

    /**
     * Mutates identityMapping's token spec in place through its setters; current is null on
     * create. Without a token spec nothing is validated. A blank pattern clears its flag to null,
     * and a non-blank one is validated and flagged.
     */
    private void validateAndSetComplexPatternFlags(IdentityMapping identityMapping, IdentityMapping current) {
        if (identityMapping.tokenSpec() == null) {
            return;
        }

        OIDCTokenRequestEntityModel tokenSpec = identityMapping.tokenSpec();
        OIDCTokenRequestEntityModel currentTokenSpec = (current != null && current.tokenSpec() != null)
                ? current.tokenSpec()
                : null;
        String mappingName = identityMapping.name();

        String usernamePattern = tokenSpec.getUsernamePattern();
        if (StringUtils.isNotBlank(usernamePattern)) {
            validateAndSetPatternFlag(usernamePattern,
                    tokenSpec::setComplexUsernamePattern,
                    currentTokenSpec != null ? currentTokenSpec.getComplexUsernamePattern() : null,
                    mappingName,
                    PATTERN_TYPE_USERNAME);
        } else {
            tokenSpec.setComplexUsernamePattern(null);
        }

        String groupsPattern = tokenSpec.getGroupsPattern();
        if (StringUtils.isNotBlank(groupsPattern)) {
            validateAndSetPatternFlag(groupsPattern,
                    tokenSpec::setComplexGroupsPattern,
                    currentTokenSpec != null ? currentTokenSpec.getComplexGroupsPattern() : null,
                    mappingName,
                    PATTERN_TYPE_GROUPS);
        } else {
            tokenSpec.setComplexGroupsPattern(null);
        }
    }

    /**
     * Throws IllegalArgumentException naming the pattern type when validation fails. Otherwise it
     * stores the detected complexity through flagSetter. previousFlag only affects logging.
     */
    private void validateAndSetPatternFlag(String pattern,
                                           Consumer<Boolean> flagSetter,
                                           Boolean previousFlag,
                                           String mappingName,
                                           String patternType) {

        IdentityMappingPatternValidationResult result =
                IdentityMappingPatternValidator.validateAndDetectComplexPattern(pattern);

        if (!result.success()) {
            log.warn("Pattern '{}' is invalid error: {} ", pattern, result.errorMessage());
            throw new IllegalArgumentException("Invalid " + patternType + ": " + result.errorMessage());
        }

        boolean isComplex = result.isComplex();

        flagSetter.accept(isComplex);

        // The null check must come first, because comparing the Boolean with the primitive unboxes
        // it and would throw on null.
        if (previousFlag != null && previousFlag != isComplex) {
            log.debug("Identity mapping '{}' {} changed from {} to {}",
                    mappingName, patternType,
                    previousFlag ? COMPLEX : NOT_COMPLEX,
                    isComplex ? COMPLEX : NOT_COMPLEX);
        }

        log.debug("Identity mapping '{}' {} detected as complex: {}", mappingName, patternType, isComplex);
    }
}
