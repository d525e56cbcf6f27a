/*
 * Serves reads and writes of the access server configuration, with most calls running an
 * authorization check first. Reads take the current immutable AccessConfiguration from the
 * internal configuration service. Writes hand that service a lambda that edits a
 * MutableAccessConfiguration and returns it. Whole-document updates arrive as YAML text and are
 * either merged through diff functions or migrated, validated and replaced. Password-policy
 * updates are built as a string map, checked for consistent character counts and logged by changed
 * key before they are stored.
 */
package org.jalrenor.access.server.service.configuration;

import com.fasterxml.jackson.databind.JsonNode;

import io.vavr.control.Try;

import jakarta.annotation.Nonnull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.PasswordPolicyType;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.config.immutable.ConfigEnvironment;
import org.jalrenor.access.server.config.immutable.ConfigLdap;
import org.jalrenor.access.server.config.immutable.ConfigOauth;
import org.jalrenor.access.server.config.immutable.ConfigUserLockPolicy;
import org.jalrenor.access.server.config.mapping.DiffFunctionsImpl;
import org.jalrenor.access.server.config.mutable.MutableAccessConfiguration;
import org.jalrenor.access.server.model.mapping.jackson.ModelMappingHelper;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.common.InvalidConfigurationValuesException;
import org.jalrenor.common.YamlUtils;
import org.jalrenor.common.config.diff.DiffFunctions;
import org.mapstruct.factory.Mappers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Each public method fetches the internal configuration service from the pool at call time instead
 * of holding one, so every read sees the configuration current at that moment.
 */
@Slf4j
@Service
public class ConfigurationServiceImpl implements ConfigurationService {
    /**
     * Source of the internal configuration service; queried anew in every method rather than
     * cached in a field.
     */
    private final InternalConfigurationServicePool internalConfigurationServicePool;
    /**
     * Role checks run before configuration is read or changed; it also supplies the logged-in name
     * for password-policy audit logs.
     */
    private final AuthorizationService authorizationService;
    /**
     * YAML mapper used both to serialize the whole configuration and to parse incoming
     * configuration text into a tree.
     */
    private final YamlUtils yamlUtils;
    /**
     * Passed unchanged to every patch call in mergeConfiguration so the internal service can diff
     * the old and new values.
     */
    private final DiffFunctions diffFunctions;
    /**
     * MapStruct mapper that converts between configuration sections and the API spec objects, and
     * copies spec values into mutable sections.
     */
    private final ConfigurationMapper mapper;

    /**
     * The YAML mapper comes from the mapping helper, while the diff functions and the MapStruct
     * mapper are built here rather than injected.
     */
    @Autowired
    public ConfigurationServiceImpl(
            InternalConfigurationServicePool internalConfigurationServicePool,
            AuthorizationService authorizationService,
            ModelMappingHelper modelMappingHelper
    ) {
        this.internalConfigurationServicePool = internalConfigurationServicePool;
        this.authorizationService = authorizationService;
        this.yamlUtils = modelMappingHelper.createYamlMapper();
        this.diffFunctions = new DiffFunctionsImpl();
        this.mapper = Mappers.getMapper(ConfigurationMapper.class);
    }

    @Override
    public void mergeConfiguration(String newConfiguration) throws InvalidConfigurationValuesException {
        // A patch that touches token.back-office needs the back-office check; any other patch
        // needs the internal-MC or service-admin check instead.
        if(isBackOfficeTokenConfig(newConfiguration)){
            log.debug("Verifying again for back office config update");
            authorizationService.assertBackOffice();
        } else {
            authorizationService.assertInternalMcOrServiceAdmin();
        }


        // The guard avoids serializing the full configuration to YAML when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Merging config values - Old config [{}] New config to merge [{}]",
                    toYaml(), newConfiguration);
        }
        // The new text is merged into the existing configuration rather than replacing it, unlike
        // updateConfigurationFromString.
        internalConfigurationServicePool.getInternalConfigurationService().patchingConfigurationFromAPI(newConfiguration, diffFunctions);
    }

    @Override
    public String getAccessConfigurationAsString() {
        // The returned YAML is the whole configuration, so this read needs the same role as a
        // general merge.
        authorizationService.assertInternalMcOrServiceAdmin();
        return toYaml();
    }

    @Override
    public SharedConfigurationSpec getSharedConfigurationSpec() {
        // Combines two values from separate branches of one configuration snapshot, the token
        // revocation threshold and the global client-cache TTL.
        AccessConfiguration configuration = internalConfigurationServicePool.getInternalConfigurationService().getConfiguration();
        return SharedConfigurationSpec
                .builder()
                .tokenRevocableExpiryThreshold(configuration.getToken().getRevocation().getRevocableExpiryThreshold())
                .clientCacheTtlSecondsGlobal(configuration.getClientCache().getTtlSeconds().getGlobal())
                .build();
    }

    @Override
    public ProjectV2ClientEnabledSpec getProjectV2ClientEnabled() {
        return new ProjectV2ClientEnabledSpec(
                internalConfigurationServicePool.getInternalConfigurationService().getConfiguration().getProject().getV2().getClientEnabled()
        );
    }

    @Override
    public ShareWithAllEnabledSpec getShareWithAllEnabled() {
        return new ShareWithAllEnabledSpec(
                internalConfigurationServicePool.getInternalConfigurationService().getConfiguration().getProject().getV2().getClientShareWithAllEnabled()
        );
    }

    @Override
    public MTlsConfigurationSpec getMTlsConfigurationSpec() {
        // Both reading and writing the mTLS section need the admin check.
        authorizationService.assertAdmin();
        AccessConfiguration configuration = internalConfigurationServicePool.getInternalConfigurationService().getConfiguration();
        return mapper.fromConfig(configuration.getSecurity().getAuthentication().getMtls());
    }

    @Override
    public void setMTlsConfigurationSpec(MTlsConfigurationSpec settings) {
        authorizationService.assertAdmin();
        // The lambda runs inside the internal service's atomic update and edits the mutable copy
        // it receives.
        internalConfigurationServicePool.getInternalConfigurationService()
                .atomicUpdateConfiguration(mutableConfiguration -> setMTLsConfig(settings, mutableConfiguration));
    }

    /**
     * The MapStruct mapper copies the spec's values onto the existing mTLS section in place, and
     * the same mutable configuration is returned for the atomic update.
     */
    @Nonnull
    protected MutableAccessConfiguration setMTLsConfig(final MTlsConfigurationSpec settings,
                                                       final MutableAccessConfiguration mutableConfiguration) {
        mapper.updateConfig(settings, mutableConfiguration.getSecurity().getAuthentication().getMtls());
        return mutableConfiguration;
    }

    @Override
    public UserLockPolicyConfigSpec getUserLockPolicy() {
        authorizationService.assertAdmin();
        ConfigUserLockPolicy userLockPolicy = internalConfigurationServicePool.getInternalConfigurationService()
                .getConfiguration().getSecurity().getUserLockPolicy();
        return mapper.fromConfig(userLockPolicy);
    }

    @Override
    public void setUserLockPolicy(final UserLockPolicyConfigSpec spec) {
        // The admin check comes before the update so a refused caller changes nothing.
        authorizationService.assertAdmin();
        internalConfigurationServicePool.getInternalConfigurationService()
                .atomicUpdateConfiguration(mutableConfiguration -> setUserLockPolicyConfig(spec, mutableConfiguration));
    }

    /**
     * Overwrites all eight lock-policy fields with whatever the spec holds, so a caller must send
     * the full policy and not only the fields it wants to change.
     */
    @Nonnull
    private static MutableAccessConfiguration setUserLockPolicyConfig(final UserLockPolicyConfigSpec spec,
                                                                      final MutableAccessConfiguration mutableConfiguration) {
        mutableConfiguration.getSecurity().getUserLockPolicy().setAttempts(spec.getAttempts());
        mutableConfiguration.getSecurity().getUserLockPolicy().setSecondsToUnlock(spec.getSecondsToUnlock());
        mutableConfiguration.getSecurity().getUserLockPolicy().setPasswordExpiryDays(spec.getPasswordExpiryDays());
        mutableConfiguration.getSecurity().getUserLockPolicy().setAdminPasswordExpirable(spec.getAdminPasswordExpirable());
        mutableConfiguration.getSecurity().getUserLockPolicy().setMaxLoginDelayIncorrectAttempts(spec.getMaxLoginDelayIncorrectAttempts());
        mutableConfiguration.getSecurity().getUserLockPolicy().setMaxLoginDelayMillis(spec.getMaxLoginDelayMillis());
        mutableConfiguration.getSecurity().getUserLockPolicy().setBaseLoginDelayMillis(spec.getBaseLoginDelayMillis());
        mutableConfiguration.getSecurity().getUserLockPolicy().setClientLoginSuspensionEnabled(spec.isClientLoginSuspensionEnabled());
        return mutableConfiguration;
    }

    @Override
    public LdapConfigurationSpec getLdapConfiguration() {
        // Read-only here: there is no matching setter for the LDAP section among these methods.
        authorizationService.assertAdmin();
        ConfigLdap configLdap = internalConfigurationServicePool.getInternalConfigurationService()
                .getConfiguration().getSecurity().getAuthentication().getLdap();
        return mapper.fromConfig(configLdap);
    }

    @Override
    public AnonymousAccessSpec getAnonymousAccessEnabled() {
        authorizationService.assertAdmin();
        return new AnonymousAccessSpec(
                internalConfigurationServicePool.getInternalConfigurationService().getConfiguration().getSecurity().getAnonymousAccessEnabled()
        );
    }

    @Override
    public boolean getDisableRememberMe() {
        return internalConfigurationServicePool.getInternalConfigurationService().getConfiguration().getSecurity().getAuthentication().getDisableRememberMe();
    }

    @Override
    public boolean getVerifyPasswordPolicyEnabled() {
        // Reading this flag requires the service-admin check, unlike
        // getPasswordAutocompleteEnabled and getDisableRememberMe, which read their flags
        // directly.
        authorizationService.assertServiceAdmin();
        return internalConfigurationServicePool.getInternalConfigurationService().getConfiguration().getSecurity().getAuthentication().getVerifyPasswordPolicy();
    }

    @Override
    public boolean getPasswordAutocompleteEnabled() {
        return internalConfigurationServicePool.getInternalConfigurationService().getConfiguration().getSecurity().getAuthentication().getPasswordAutocompleteEnabled();
    }

    @Override
    public AuthenticationBasicConfigSpec getBasicAuthenticationEnforceMfa() {
        // Wraps a single boolean from the authentication section in the builder-made spec.
        return AuthenticationBasicConfigSpec.builder()
                .basicAuthenticationEnforceMfa(
                        internalConfigurationServicePool.getInternalConfigurationService()
                                .getConfiguration()
                                .getSecurity()
                                .getAuthentication()
                                .getBasicAuthenticationEnforceMfa()
                )
                .build();
    }

    @Override
    public void setBasicAuthenticationEnforceMfa(final AuthenticationBasicConfigSpec spec) {
        // The lambda delegates to a static helper that sets one boolean and hands back the same
        // mutable configuration.
        internalConfigurationServicePool.getInternalConfigurationService()
                .atomicUpdateConfiguration(mutableConfiguration -> setBasicAuthenticationEnforceMfaConfig(spec, mutableConfiguration));
    }

    @Nonnull
    private static MutableAccessConfiguration setBasicAuthenticationEnforceMfaConfig(
            final AuthenticationBasicConfigSpec spec,
            final MutableAccessConfiguration mutableConfiguration) {
        mutableConfiguration.getSecurity().getAuthentication().setBasicAuthenticationEnforceMfa(spec.isBasicAuthenticationEnforceMfa());
        return mutableConfiguration;
    }

    @Override
    public void updateConfigurationFromString(String newConfiguration)
            throws InvalidConfigurationValuesException {
        // The service-admin check guards a full replacement, in which the text is migrated and
        // validated by the internal service before it is stored.
        authorizationService.assertServiceAdmin();
        // toYaml runs here as an argument even when debug logging is disabled, because this call
        // has no isDebugEnabled guard.
        log.debug("Updating config values - Old config [{}] New config to update [{}]",
                toYaml(), newConfiguration);
        internalConfigurationServicePool.getInternalConfigurationService().migrateValidateAndUpdateConfiguration(newConfiguration);
    }

    @Override
    public EnabledRealmsSpec getEnabledRealms() {
        authorizationService.assertServiceAdmin();
        return new EnabledRealmsSpec(internalConfigurationServicePool.getInternalConfigurationService()
                .getConfiguration()
                .getSecurity()
                .getAuthentication()
                .getEnabledRealms());
    }

    @Override
    public void setEnabledRealms(List<String> realms) {
        // The realm list replaces the stored list as a whole; the helper adds nothing to it and
        // removes nothing from it.
        authorizationService.assertServiceAdmin();
        internalConfigurationServicePool.getInternalConfigurationService()
                .atomicUpdateConfiguration(mutableConfiguration -> setEnabledRealmsConfig(realms, mutableConfiguration));
    }

    @Nonnull
    private static MutableAccessConfiguration setEnabledRealmsConfig(final List<String> realms,
                                                                     final MutableAccessConfiguration mutableConfiguration) {
        // Stores the caller's list as given; later changes depend on how the mutable setter treats
        // the reference.
        mutableConfiguration.getSecurity().getAuthentication().setEnabledRealms(realms);
        return mutableConfiguration;
    }

    @Override
    public BasicAuthenticationEnabledSpec getBasicAuthenticationEnabled() {
        return new BasicAuthenticationEnabledSpec(internalConfigurationServicePool.getInternalConfigurationService()
                .getConfiguration()
                .getSecurity()
                .getAuthentication()
                .getBasicAuthenticationEnabled());
    }

    @Override
    public void setBasicAuthenticationEnabled(boolean enabled) {
        // Toggles basic authentication through the same atomic-update path as the other setters.
        internalConfigurationServicePool.getInternalConfigurationService()
                .atomicUpdateConfiguration(mutableConfiguration -> setBasicAuthenticationEnabledConfig(enabled, mutableConfiguration));
    }

    @Nonnull
    private static MutableAccessConfiguration setBasicAuthenticationEnabledConfig(final boolean enabled,
                                                                                  final MutableAccessConfiguration mutableConfiguration) {
        mutableConfiguration.getSecurity().getAuthentication().setBasicAuthenticationEnabled(enabled);
        return mutableConfiguration;
    }

    @Override
    public PasswordEncryptionPolicySpec getPasswordEncryptionPolicy() {
        authorizationService.assertServiceAdmin();
        return new PasswordEncryptionPolicySpec(internalConfigurationServicePool.getInternalConfigurationService()
                .getConfiguration()
                .getSecurity()
                .getAuthentication()
                .getPasswordEncryption());
    }

    @Override
    public void setPasswordEncryptionPolicy(String passwordEncryptionPolicy) {
        // The policy is stored as a plain string with no check against known values in this
        // method.
        authorizationService.assertServiceAdmin();
        internalConfigurationServicePool.getInternalConfigurationService()
                .atomicUpdateConfiguration(mutableConfiguration -> setPasswordEncryptionPolicyConfig(passwordEncryptionPolicy, mutableConfiguration));
    }

    @Nonnull
    private static MutableAccessConfiguration setPasswordEncryptionPolicyConfig(final String passwordEncryptionPolicy,
                                                                                final MutableAccessConfiguration mutableConfiguration) {
        mutableConfiguration.getSecurity().getAuthentication().setPasswordEncryption(passwordEncryptionPolicy);
        return mutableConfiguration;
    }

    @Override
    public TokenExpirationConfigSpec getTokenDefaultExpiry() {
        return new TokenExpirationConfigSpec(internalConfigurationServicePool.getInternalConfigurationService()
                .getConfiguration().getToken().getDefaultExpiry());
    }

    @Override
    public void setTokenDefaultExpiry(TokenExpirationConfigSpec spec) {
        // Copies the spec's default token expiration into the token section of the mutable
        // configuration.
        internalConfigurationServicePool.getInternalConfigurationService()
                .atomicUpdateConfiguration(mutableConfiguration -> setTokenDefaultExpiryConfig(spec, mutableConfiguration));
    }

    @Nonnull
    private static MutableAccessConfiguration setTokenDefaultExpiryConfig(final TokenExpirationConfigSpec spec,
                                                                          final MutableAccessConfiguration mutableConfiguration) {
        mutableConfiguration.getToken().setDefaultExpiry(spec.getDefaultTokenExpiration());
        return mutableConfiguration;
    }

    @Override
    public boolean getTlsEnabled() {
        // Returns the security section's TLS flag after the admin check.
        authorizationService.assertAdmin();
        return internalConfigurationServicePool.getInternalConfigurationService().getConfiguration().getSecurity().getTls();
    }

    @Override
    public PermissionsConfigSpec getPermissionsConfig() {
        // Exposes only the manage-user permission type from the permissions section.
        return new PermissionsConfigSpec(
                internalConfigurationServicePool.getInternalConfigurationService()
                        .getConfiguration()
                        .getPermissions()
                        .getManageUserPermissionType());

    }

    @Override
    public OauthConfigurationSpec getOauthConfiguration() {
        // The OAuth section is mapped to its spec by the MapStruct mapper, which returns the spec
        // the caller sees.
        ConfigOauth oauth = internalConfigurationServicePool.getInternalConfigurationService()
                .getConfiguration().getSecurity().getAuthentication().getOauth();
        return mapper.fromConfig(oauth);
    }

    @Override
    public void setOauthConfiguration(OauthConfigurationSpec spec) {
        // Only the write needs the admin check; getOauthConfiguration reads without calling the
        // authorization service.
        authorizationService.assertAdmin();
        internalConfigurationServicePool.getInternalConfigurationService()
                .atomicUpdateConfiguration(mutableConfiguration -> setOauthConfiguration(spec, mutableConfiguration));
    }

    @Override
    public boolean getSamlPersistUserGroupsConfiguration() {
        return internalConfigurationServicePool.getInternalConfigurationService().getConfiguration().getSecurity().getAuthentication().getSaml().getPersistUserGroups();
    }

    @Override
    public EnvironmentsConfigSpec getEnvironmentsConfig() {
        ConfigEnvironment configEnvironment = internalConfigurationServicePool.getInternalConfigurationService()
                .getConfiguration().getEnvironments();
        // Pulls the global and per-project environment limits into one spec.
        return new EnvironmentsConfigSpec(configEnvironment.getGlobalLimit(), configEnvironment.getProjectLimit());
    }

    @Override
    public boolean updatePasswordPolicy(final PasswordPolicyConfig passwordPolicyConfig, boolean keepOldValueIfNotOverWritten) {
        // The boolean returned is whatever atomicUpdateConfiguration reports. A failed validation
        // surfaces as IllegalArgumentException, and so does a non-numeric count, because
        // NumberFormatException extends it.
        try {
            return internalConfigurationServicePool.getInternalConfigurationService()
                    .atomicUpdateConfiguration(
                            mutableConfiguration -> updatePasswordPolicyInAccessConfiguration(passwordPolicyConfig, mutableConfiguration, keepOldValueIfNotOverWritten));
        } catch (IllegalArgumentException ex) {
            // Logs only the fact of failure, then rethrows the same exception so the caller still
            // gets it.
            log.info("password policy validation failed");
            throw ex;
        }
    }

    @Override
    public Map<String, String> getCurrentPasswordPolicy() {
        // Returns the stored map keyed by PasswordPolicyType keys, with values kept as strings.
        return internalConfigurationServicePool.getInternalConfigurationService().getConfiguration().getSecurity().getPasswordPolicy();
    }

    private MutableAccessConfiguration updatePasswordPolicyInAccessConfiguration(final PasswordPolicyConfig passwordPolicyConfig,
                                                                                 final MutableAccessConfiguration mutableConfiguration,
                                                                                 final boolean keepOldValueIfNotOverWritten) {
        // A missing stored policy is treated as an empty map, so the later merge and the change
        // log never see null.
        Map<String, String> oldPasswordPolicy = Optional.ofNullable(mutableConfiguration.getSecurity().getPasswordPolicy())
                .orElse(new HashMap<>());
        // The new map is built, validated and only then written into the mutable configuration, so
        // a throw leaves the policy unchanged.
        Map<String, String> newPasswordPolicy = getUpdatedPasswordPolicyMap(passwordPolicyConfig, oldPasswordPolicy, keepOldValueIfNotOverWritten);

        if (!validatePasswordPolicyConfig(newPasswordPolicy)) {
            throw new IllegalArgumentException("PasswordPolicy validation failed");
        }
        // The log runs before the set, comparing the stored old map with the map about to replace
        // it.
        logPasswordPolicyFieldsUpdate(newPasswordPolicy, oldPasswordPolicy);
        mutableConfiguration.getSecurity().setPasswordPolicy(newPasswordPolicy);
        return mutableConfiguration;
    }

    private Map<String, String> getUpdatedPasswordPolicyMap(final PasswordPolicyConfig passwordPolicyConfig,
                                                            final Map<String, String> oldPasswordPolicy,
                                                            final boolean keepOldValueIfNotOverWritten) {
        // Only non-null config fields enter the map, each turned to its string form. With digit=2,
        // length=12 and the rest null, the map holds just those two keys.
        Map<String, String> newPasswordPolicyMap = new HashMap<>();

        Optional.ofNullable(passwordPolicyConfig.getDigit()).map(Object::toString).ifPresent(value -> newPasswordPolicyMap.put(PasswordPolicyType.DIGIT.getKey(), value));
        Optional.ofNullable(passwordPolicyConfig.getLength()).map(Object::toString).ifPresent(value -> newPasswordPolicyMap.put(PasswordPolicyType.LENGTH.getKey(), value));
        Optional.ofNullable(passwordPolicyConfig.getLowercase()).map(Object::toString).ifPresent(value -> newPasswordPolicyMap.put(PasswordPolicyType.LOWERCASE.getKey(), value));
        Optional.ofNullable(passwordPolicyConfig.getUppercase()).map(Object::toString).ifPresent(value -> newPasswordPolicyMap.put(PasswordPolicyType.UPPERCASE.getKey(), value));
        Optional.ofNullable(passwordPolicyConfig.getSpecialChar()).map(Object::toString).ifPresent(value -> newPasswordPolicyMap.put(PasswordPolicyType.SPECIAL_CHAR.getKey(), value));
        Optional.ofNullable(passwordPolicyConfig.getNotMatchOld()).map(Object::toString).ifPresent(value -> newPasswordPolicyMap.put(PasswordPolicyType.NOT_MATCH_OLD.getKey(), value));

        // Without keeping old values, every key the config leaves null is dropped. An old map of
        // {length:8, digit:1} and a config with only length=10 gives {length:10}.
        if (!keepOldValueIfNotOverWritten) {
            return newPasswordPolicyMap;
        }

        // The merge starts from a copy of the old map, so the stored map is not edited. The same
        // inputs as above give {length:10, digit:1} here.
        Map<String, String> updatedPasswordPolicy = new HashMap<>(oldPasswordPolicy);
        for (Map.Entry<String, String> policy : newPasswordPolicyMap.entrySet()) {
            if (policy.getValue() != null) {
                updatedPasswordPolicy.put(policy.getKey(), policy.getValue());
            }
        }
        return updatedPasswordPolicy;
    }

    /**
     * Missing keys count as zero. An empty map fails because the length must be above zero, so a
     * full replacement must always include a length. NOT_MATCH_OLD is not checked.
     */
    private boolean validatePasswordPolicyConfig(Map<String, String> passwordPolicyConfig) {
        int totalLength = Integer.parseInt(passwordPolicyConfig.getOrDefault(PasswordPolicyType.LENGTH.getKey(), "0"));
        int totalDigits = Integer.parseInt(passwordPolicyConfig.getOrDefault(PasswordPolicyType.DIGIT.getKey(), "0"));
        int totalLowerCase = Integer.parseInt(passwordPolicyConfig.getOrDefault(PasswordPolicyType.LOWERCASE.getKey(), "0"));
        int totalUpperCase = Integer.parseInt(passwordPolicyConfig.getOrDefault(PasswordPolicyType.UPPERCASE.getKey(), "0"));
        int totalSpecialChar = Integer.parseInt(passwordPolicyConfig.getOrDefault(PasswordPolicyType.SPECIAL_CHAR.getKey(), "0"));

        // The required counts must fit in the length. For length 10 with 3 digits, 3 lowercase, 3
        // uppercase and 2 special characters the sum is 11 and validation fails, while 2 special
        // characters with length 11 passes.
        return totalLength > 0 &&
                totalDigits >= 0 && totalLowerCase >= 0
                && totalUpperCase >= 0 && totalSpecialChar >= 0
                && totalLength >= totalDigits + totalUpperCase + totalLowerCase + totalSpecialChar;
    }

    /**
     * Failures while building or writing this log are caught and logged, so auditing can never
     * abort the policy update.
     */
    private void logPasswordPolicyFieldsUpdate(Map<String, String> newPolicy, Map<String, String> oldPolicy) {
        try {
            // Only keys named by PasswordPolicyType are compared. Objects.equals treats two
            // missing keys as equal, and a key absent on one side but present on the other as
            // changed.
            List<String> changedFields = Arrays.stream(PasswordPolicyType.values())
                    .filter(type -> !Objects.equals(newPolicy.get(type.getKey()), oldPolicy.get(type.getKey())))
                    .map(PasswordPolicyType::getKey)
                    .toList();

            // Nothing is logged when no known key changed, for example when the same values are
            // submitted again.
            if (!changedFields.isEmpty()) {
                log.info("Password policy updated by {}  fields updated {}",
                        authorizationService.getLoggedInName().orElse("unknown"),
                        String.join(", ", changedFields)
                );
            }
        } catch (Exception e) {
            log.error("Password policy error in logging", e);
        }
    }

    /**
     * Two mapper calls are made: the second copies the spec's claim mapping onto the existing
     * nested claim-mapping object of the OAuth section.
     */
    @Nonnull
    protected MutableAccessConfiguration setOauthConfiguration(final OauthConfigurationSpec spec,
                                                               final MutableAccessConfiguration mutableConfiguration) {
        mapper.updateConfig(spec, mutableConfiguration.getSecurity().getAuthentication().getOauth());
        mapper.updateConfig(spec.getClaimMapping(), mutableConfiguration.getSecurity().getAuthentication().getOauth().getClaimMapping());
        return mutableConfiguration;
    }

    /**
     * Serializes the current immutable configuration with the YAML mapper, for the read endpoint
     * and for debug logs.
     */
    private String toYaml() {
        return yamlUtils.valueToString(internalConfigurationServicePool.getInternalConfigurationService().getConfiguration());
    }

    // True when the given configuration contains a token.back-office node
    private boolean isBackOfficeTokenConfig(String configuration){
        // The text is parsed as YAML into a tree, so JSON node lookups work on YAML input.
        JsonNode jsonNode = yamlUtils.readTree(configuration);
        // If "token" is absent, the first get returns null and the second call throws; Try
        // captures that and gives false. If "back-office" is absent, the filter rejects null and
        // also gives false.
        return Try.of(() -> jsonNode.get("token").get("back-office"))
                .filter(Objects::nonNull)
                .map(node -> true)
                .getOrElse(false);
    }
}
