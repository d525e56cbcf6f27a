package org.jalrenor.access.server.config.mapping;

import jakarta.annotation.Nonnull;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.Generated;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.config.immutable.ConfigSecurity;
import org.jalrenor.access.server.config.mutable.MutableConfigSecurity;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

import static java.util.Optional.ofNullable;
import static org.jalrenor.access.common.PasswordPolicyType.CANNOT_MATCH_USERNAME;
import static org.jalrenor.access.common.PasswordPolicyType.DIGIT;
import static org.jalrenor.access.common.PasswordPolicyType.LENGTH;
import static org.jalrenor.access.common.PasswordPolicyType.LOWERCASE;
import static org.jalrenor.access.common.PasswordPolicyType.SPECIAL_CHAR;
import static org.jalrenor.access.common.PasswordPolicyType.UPPERCASE;
import static org.jalrenor.common.ConfigArgUtils.requireNonNegative;
import static org.jalrenor.common.ConfigArgUtils.requirePositive;
import static org.jalrenor.common.ConfigArgUtils.requireSatisfies;

@GenerateDiffFunction
public class ConfigSecurityImpl extends ConfigImplBase<ConfigSecurity> implements MutableConfigSecurity {

    public static final String MINIMAL_ALLOWED_PASSWORD_LENGTH = "8";

    private static final Map<String, String> DEFAULT_PASSWORD_POLICY = Map.of(
            LENGTH.getKey(), MINIMAL_ALLOWED_PASSWORD_LENGTH,
            UPPERCASE.getKey(), "1",
            LOWERCASE.getKey(), "1",
            DIGIT.getKey(), "1",
            SPECIAL_CHAR.getKey(), "0",
            CANNOT_MATCH_USERNAME.getKey(), "true"
    );
    private static final long DEFAULT_TOPOLOGY_STALE_MILLIS = TimeUnit.SECONDS.toMillis(30);

    /**
     * The lowest TLS version that is allowed to be set.
     */
    public static final String MINIMAL_ALLOWED_TLS_VERSION = "TLS-1.0";

    /**
     * The default minimal TLS version that is allowed to be set, this will be auto-filled if the user didn't set anything.
     */
    public static final String DEFAULT_MINIMAL_TLS_VERSION = "TLS-1.2";
    private static final Integer MAX_BACKUP_FILES_NUMBER = 10;
    private static final Set<String> SUPPORTED_TLS_VERSIONS = Set.of(MINIMAL_ALLOWED_TLS_VERSION, DEFAULT_MINIMAL_TLS_VERSION, "TLS-1.3");

    private Map<String, String> passwordPolicy;

    private final ConfigUserLockPolicyImpl userLockPolicy = new ConfigUserLockPolicyImpl();

    private final ConfigAuditImpl audit = new ConfigAuditImpl();

    private final ConfigAuthenticationImpl authentication = new ConfigAuthenticationImpl();

    private final ConfigMultiFactorAuthenticationImpl multiFactorAuthentication = new ConfigMultiFactorAuthenticationImpl();

    private final ConfigInviteLimitationsImpl inviteLimitations = new ConfigInviteLimitationsImpl();

    private final ConfigTokenExpiryNotificationImpl tokenExpiryNotification = new ConfigTokenExpiryNotificationImpl();

    private final ConfigOIDCImpl oidc = new ConfigOIDCImpl();

    private final ConfigAwsImpl aws  = new ConfigAwsImpl();

    private final ConfigAffectedEntityExtractorImpl affectedEntityExtractor = new ConfigAffectedEntityExtractorImpl();

    private final ConfigTokenExpiryWorkerNotificationImpl tokenExpiryWorkerNotification = new ConfigTokenExpiryWorkerNotificationImpl();

    private Integer passwordStrength;

    private Integer localInterfacesExpireInSeconds;

    private Boolean encryptionEnabled;

    private Boolean validateUserEmail;

    private Boolean tls;

    private String tlsMinimalVersion;

    private List<String> tlsSubjectAlternativeNames;

    private Long topologyStaleMillis;

    @Deprecated(since = "7.79", forRemoval = true)
    private Boolean secretsRequireTls;

    private Boolean anonymousAccessEnabled;

    private Boolean allowAnonymousInProjects;

    private Long bootstrapTokenDeleteInMinutes;

    private Boolean disableSwaggerUi;

    private Integer maxBackupFilesNumber;

    @Override
    public Map<String, String> getPasswordPolicy() {
        return Collections.unmodifiableMap(ofNullable(passwordPolicy).orElse(DEFAULT_PASSWORD_POLICY));
    }

    @Override
    public boolean isPasswordPolicySet() {
        return ofNullable(passwordPolicy).isPresent();
    }

    @Override
    public int getPasswordStrength() {
        return ofNullable(passwordStrength).orElse(8);
    }

    public int getLocalInterfacesExpireInSeconds() {
        return ofNullable(localInterfacesExpireInSeconds).orElse(600);
    }

    @Override
    public boolean getEncryptionEnabled() {
        return ofNullable(encryptionEnabled).orElse(true);
    }

    @Override
    public boolean getValidateUserEmail() {
        return ofNullable(validateUserEmail).orElse(true);
    }

    @Override
    public boolean getTls() {
        return ofNullable(tls).orElse(false);
    }

    /**
     * Get the minimal TLS version that is allowed to be negotiated
     *
     * @return the minimal TLS version
     */
    @Override
    public String getTlsMinimalVersion() {
        return ofNullable(tlsMinimalVersion).orElse(DEFAULT_MINIMAL_TLS_VERSION);
    }

    /**
     * Get the subject alternative names (SANs) that should be added to the TLS certificate
     *
     * @return the SANs
     */
    @Nonnull
    @Override
    public List<String> getTlsSubjectAlternativeNames() {
        return ofNullable(tlsSubjectAlternativeNames).orElse(Collections.emptyList());
    }

    @Override
    public long getTopologyStaleMillis() {
        return ofNullable(topologyStaleMillis).orElse(DEFAULT_TOPOLOGY_STALE_MILLIS);
    }

    public boolean getSecretsRequireTls() {
        return ofNullable(secretsRequireTls).orElse(true);
    }

    @Override
    public boolean getAnonymousAccessEnabled() {
        return ofNullable(anonymousAccessEnabled).orElse(false);
    }

    public boolean getAllowAnonymousInProjects() {
        return ofNullable(allowAnonymousInProjects).orElse(false);
    }

    @Override
    public Long getBootstrapTokenDeleteInMinutes() {
        return ofNullable(bootstrapTokenDeleteInMinutes).orElse(1L);
    }

    public Boolean getDisableSwaggerUi() {
        return ofNullable(disableSwaggerUi).orElse(true);
    }

    @Override
    public int getMaxBackupFilesNumber() {
        return ofNullable(maxBackupFilesNumber).orElse(MAX_BACKUP_FILES_NUMBER);
    }

    @Nonnull
    @Override
    public ConfigTokenExpiryNotificationImpl getTokenExpiryNotification() {
        return tokenExpiryNotification;
    }

    @Nonnull
    @Override
    public ConfigTokenExpiryWorkerNotificationImpl getTokenExpiryWorkerNotification() {
        return tokenExpiryWorkerNotification;
    }

    public void setLocalInterfacesExpireInSeconds(int localInterfacesExpireInSeconds) {
        this.localInterfacesExpireInSeconds = requirePositive(localInterfacesExpireInSeconds, "security.local-interfaces-expire-in-seconds");
    }

    @Override
    public void setEncryptionEnabled(Boolean encryptionEnabled) {
        this.encryptionEnabled = encryptionEnabled;
    }

    public void setValidateUserEmail(Boolean validateUserEmail) {
        this.validateUserEmail = validateUserEmail;
    }

    public void setTls(Boolean tls) {
        this.tls = tls;
    }

    /**
     * Set the minimal TLS version that is allowed to be negotiated
     *
     * @param tlsMinimalVersion the minimal TLS version
     */
    @Override
    public void setTlsMinimalVersion(String tlsMinimalVersion) {
        this.tlsMinimalVersion = requireSatisfies(SUPPORTED_TLS_VERSIONS::contains, tlsMinimalVersion, String.format(
                "Unrecognized tls-minimal-version; allowed: %s, requested: %s",
                SUPPORTED_TLS_VERSIONS, tlsMinimalVersion));
    }

    public void setTopologyStaleMillis(Long topologyStaleMillis) {
        this.topologyStaleMillis = topologyStaleMillis;
    }

    public void setSecretsRequireTls(boolean secretsRequireTls) {
        this.secretsRequireTls = secretsRequireTls;
    }

    public void setTlsSubjectAlternativeNames(List<String> tlsSubjectAlternativeNames) {
        // Ensure each alternative name isn't empty.
        this.tlsSubjectAlternativeNames = requireSatisfies((List<String> l) -> l == null || !l.stream().anyMatch(StringUtils::isBlank),
                tlsSubjectAlternativeNames, "tls-subject-alternative-names should not contain any empty item");
    }

    @Nonnull
    @Override
    public ConfigUserLockPolicyImpl getUserLockPolicy() {
        return userLockPolicy;
    }

    @Override
    public ConfigMultiFactorAuthenticationImpl getMultiFactorAuthentication() {
        return multiFactorAuthentication;
    }

    @Nonnull
    @Override
    public ConfigInviteLimitationsImpl getInviteLimitations() {
        return inviteLimitations;
    }

    @Nonnull
    @Override
    public ConfigAuditImpl getAudit() {
        return audit;
    }

    public void setPasswordStrength(Integer passwordStrength) {
        this.passwordStrength = requireSatisfies(i -> i >= Integer.parseInt(MINIMAL_ALLOWED_PASSWORD_LENGTH), passwordStrength, "security.password-strength must be at least " + MINIMAL_ALLOWED_PASSWORD_LENGTH + ".");
    }

    @Override
    public void setPasswordPolicy(Map<String, String> passwordPolicy) {
        this.passwordPolicy = passwordPolicy;
    }

    @Nonnull
    @Override
    public ConfigAuthenticationImpl getAuthentication() {
        return authentication;
    }

    public void setAnonymousAccessEnabled(Boolean anonymousAccessEnabled) {
        this.anonymousAccessEnabled = anonymousAccessEnabled;
    }

    public void setAllowAnonymousInProjects(Boolean allowAnonymousInProjects) {
        this.allowAnonymousInProjects = allowAnonymousInProjects;
    }

    public void setBootstrapTokenDeleteInMinutes(Long bootstrapTokenDeleteInMinutes) {
        this.bootstrapTokenDeleteInMinutes = bootstrapTokenDeleteInMinutes;
    }

    public void setDisableSwaggerUi(Boolean disableSwaggerUi) {
        this.disableSwaggerUi = disableSwaggerUi;
    }

    public void setMaxBackupFilesNumber(Integer maxBackupFilesNumber) {
        this.maxBackupFilesNumber = requireNonNegative(maxBackupFilesNumber, "security.max-backup-files-number");
    }

    @Nonnull
    @Override
    public ConfigOIDCImpl getOidc() {
        return oidc;
    }

    @Nonnull
    @Override
    public ConfigAwsImpl getAws() {
        return aws;
    }

    @Nonnull
    @Override
    public ConfigAffectedEntityExtractorImpl getAffectedEntityExtractor() {
        return this.affectedEntityExtractor;
    }

    @Override
    @Generated
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ConfigSecurityImpl other) || !other.canEqual(this)) {
            return false;
        }
        return getPasswordStrength() == other.getPasswordStrength()
                && getLocalInterfacesExpireInSeconds() == other.getLocalInterfacesExpireInSeconds()
                && getEncryptionEnabled() == other.getEncryptionEnabled()
                && getValidateUserEmail() == other.getValidateUserEmail()
                && getTls() == other.getTls()
                && getTopologyStaleMillis() == other.getTopologyStaleMillis()
                && getSecretsRequireTls() == other.getSecretsRequireTls()
                && getAnonymousAccessEnabled() == other.getAnonymousAccessEnabled()
                && getAllowAnonymousInProjects() == other.getAllowAnonymousInProjects()
                && Objects.equals(getBootstrapTokenDeleteInMinutes(), other.getBootstrapTokenDeleteInMinutes())
                && Objects.equals(getDisableSwaggerUi(), other.getDisableSwaggerUi())
                && getMaxBackupFilesNumber() == other.getMaxBackupFilesNumber()
                && Objects.equals(getPasswordPolicy(), other.getPasswordPolicy())
                && Objects.equals(getUserLockPolicy(), other.getUserLockPolicy())
                && Objects.equals(getAudit(), other.getAudit())
                && Objects.equals(getAuthentication(), other.getAuthentication())
                && Objects.equals(getMultiFactorAuthentication(), other.getMultiFactorAuthentication())
                && Objects.equals(getInviteLimitations(), other.getInviteLimitations())
                && Objects.equals(getTokenExpiryNotification(), other.getTokenExpiryNotification())
                && Objects.equals(getOidc(), other.getOidc())
                && Objects.equals(getAws(), other.getAws())
                && Objects.equals(getAffectedEntityExtractor(), other.getAffectedEntityExtractor())
                && Objects.equals(getTokenExpiryWorkerNotification(), other.getTokenExpiryWorkerNotification())
                && Objects.equals(getTlsMinimalVersion(), other.getTlsMinimalVersion())
                && Objects.equals(getTlsSubjectAlternativeNames(), other.getTlsSubjectAlternativeNames());
    }

    @Generated
    protected boolean canEqual(final Object other) {
        return other instanceof ConfigSecurityImpl;
    }

    @Override
    @Generated
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + getPasswordStrength();
        result = result * PRIME + getLocalInterfacesExpireInSeconds();
        result = result * PRIME + (getEncryptionEnabled() ? 79 : 97);
        result = result * PRIME + (getValidateUserEmail() ? 79 : 97);
        result = result * PRIME + (getTls() ? 79 : 97);
        long staleMillis = getTopologyStaleMillis();
        result = result * PRIME + (int) (staleMillis >>> 32 ^ staleMillis);
        result = result * PRIME + (getSecretsRequireTls() ? 79 : 97);
        result = result * PRIME + (getAnonymousAccessEnabled() ? 79 : 97);
        result = result * PRIME + (getAllowAnonymousInProjects() ? 79 : 97);
        result = result * PRIME + hashOf(getBootstrapTokenDeleteInMinutes());
        result = result * PRIME + hashOf(getDisableSwaggerUi());
        result = result * PRIME + getMaxBackupFilesNumber();
        result = result * PRIME + hashOf(getPasswordPolicy());
        result = result * PRIME + hashOf(getUserLockPolicy());
        result = result * PRIME + hashOf(getAudit());
        result = result * PRIME + hashOf(getAuthentication());
        result = result * PRIME + hashOf(getMultiFactorAuthentication());
        result = result * PRIME + hashOf(getInviteLimitations());
        result = result * PRIME + hashOf(getTokenExpiryNotification());
        result = result * PRIME + hashOf(getOidc());
        result = result * PRIME + hashOf(getAws());
        result = result * PRIME + hashOf(getAffectedEntityExtractor());
        result = result * PRIME + hashOf(getTokenExpiryWorkerNotification());
        result = result * PRIME + hashOf(getTlsMinimalVersion());
        result = result * PRIME + hashOf(getTlsSubjectAlternativeNames());
        return result;
    }

    // Hash of a possibly null value, with 43 standing for null
    @Generated
    private static int hashOf(Object value) {
        return value == null ? 43 : value.hashCode();
    }

}
