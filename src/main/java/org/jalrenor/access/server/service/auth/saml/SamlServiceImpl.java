/*
 * Stores SAML identity provider settings as JSON config entries under "saml.setting.<name>", next
 * to one shared "saml.general.settings" entry and a generated private key and certificate for
 * encrypted assertions. Writes go through setConfigAtomic after an existence check on the same
 * key, and reads decrypt when needed, parse and trim string values. Login page data flows from the
 * enabled realms, to the general enable switch, to the list of integrations that are switched on.
 * Bootstrap export uses list() and reduces each setting to a smaller model keyed by its name. The
 * general settings read also reports whether both key entries exist.
 */
package org.jalrenor.access.server.service.auth.saml;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.server.bootstrap.model.SamlSettingsBootstrapModel;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.authentication.SamlAuthenticationUrlData;
import org.jalrenor.access.server.model.authentication.SamlGeneralSetting;
import org.jalrenor.access.server.model.authentication.SamlSetting;
import org.jalrenor.access.server.model.mapping.jackson.ModelMappingHelper;
import org.jalrenor.access.server.service.auth.AuthSettingCollector;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.jfconfig.JFConfigService;
import org.jalrenor.access.server.service.platform.customurl.ArtifactoryCustomUrlService;
import org.jalrenor.access.server.service.platform.customurl.ArtifactoryCustomUrlServiceImpl;
import org.jalrenor.access.server.service.security.CryptoService;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.common.YamlUtils;
import org.jalrenor.security.crypto.JFrogCryptoHelper;
import org.jalrenor.security.file.PemHelper;
import org.jalrenor.security.ssl.CertificateGenerationException;
import org.jalrenor.security.ssl.CertificateHelper;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class SamlServiceImpl implements SamlService, AuthSettingCollector {

    /**
     * Display name that replaces the setting name "default" in login URL data; every other name is
     * shown as is.
     */
    private static final String RT_SAML_SSO_DEFAULT_NAME = "SAML SSO";
    private final JFConfigService jfConfigService;
    private final CryptoService cryptoService;
    private final InternalConfigurationServicePool configurationServicePool;
    private final ArtifactoryCustomUrlService artifactoryCustomUrlService;
    /**
     * Used for the stored JSON of settings; the YAML helper below only builds tree nodes for
     * bootstrap export.
     */
    private final JsonUtils jsonUtils = JsonUtils.getInstance();
    private final YamlUtils yamlUtils = ModelMappingHelper.createAccessYamlUtils();

    /**
     * Takes the concrete custom URL implementation but keeps it through the interface type; it is
     * only used by getCustomBaseUrl.
     */
    public SamlServiceImpl(JFConfigService jfConfigService, CryptoService cryptoService,
            InternalConfigurationServicePool configurationServicePool, ArtifactoryCustomUrlServiceImpl artifactoryCustomUrlService) {
        this.cryptoService = cryptoService;
        this.jfConfigService = jfConfigService;
        this.configurationServicePool = configurationServicePool;
        this.artifactoryCustomUrlService = artifactoryCustomUrlService;
    }

    /**
     * Fails with AlreadyExistsException when the key exists; otherwise the atomic write ignores
     * any previous value and stores the setting as plain JSON.
     */
    public void create(SamlSetting samlSetting) {
        String confKey = "saml.setting." + samlSetting.name();
        Optional<ConfigModel> configModelOptional = jfConfigService.getConfigOptional(confKey);
        if (configModelOptional.isPresent()) {
            throw new AlreadyExistsException(String.format("saml configuration (%s) already exists", samlSetting.name()));
        }
        jfConfigService.setConfigAtomic(confKey, prevValueIgnored -> jsonUtils.writeValueAsString(samlSetting));
    }

    /**
     * Fails with NotFoundException when the key is missing; the atomic write receives the stored
     * value so that omitted LDAP group settings can be carried over.
     */
    public void update(SamlSetting samlSetting) {
        String confKey = "saml.setting." + samlSetting.name();
        Optional<ConfigModel> configModelOptional = jfConfigService.getConfigOptional(confKey);
        if (configModelOptional.isEmpty()) {
            throw new NotFoundException(String.format("saml configuration (%s) not found", samlSetting.name()));
        }
        jfConfigService.setConfigAtomic("saml.setting." + samlSetting.name(),
                current -> updateLdapGroupSettingsIfNeeded(current, samlSetting));
    }

    /**
     * Only picks a branch; update and create each repeat their own existence check before writing.
     */
    public void upsert(SamlSetting samlSetting) {
        String confKey = "saml.setting." + samlSetting.name();
        Optional<ConfigModel> configModelOptional = jfConfigService.getConfigOptional(confKey);
        if (configModelOptional.isPresent()) {
            update(samlSetting);
        } else {
            create(samlSetting);
        }
    }

    /**
     * Keeps stored LDAP groups when the update leaves them null. For example, if the update has
     * ldapGroupSettings null and the stored entry has groups G, the result holds the updated
     * fields plus G. If groups are given, they replace the stored ones, and an empty list counts
     * as given.
     */
    private String updateLdapGroupSettingsIfNeeded(String current, SamlSetting updated) {

        // if no groups were provided in update, use the latest on file
        if (updated.ldapGroupSettings() == null) {
            // The stored value may be encrypted, so it is decrypted before parsing; the returned
            // string is plain JSON.
            SamlSetting samlSetting = jsonUtils.readValue(cryptoService.decryptIfNeeded(current), SamlSetting.class);
            SamlSetting returned = updated.toBuilder().ldapGroupSettings(samlSetting.ldapGroupSettings()).build();
            return jsonUtils.writeValueAsString(returned);
        }
        return jsonUtils.writeValueAsString(updated);
    }

    @Override
    public Optional<SamlSetting> getSetting(String name) {
        // Empty when the key does not exist; otherwise decrypted when needed, parsed, and its
        // string fields trimmed.
        return jfConfigService.getConfigOptional("saml.setting." + name)
                .map(ConfigModel::getConfig)
                .map(cryptoService::decryptIfNeeded)
                .map(config -> {
                    SamlSetting samlSetting = jsonUtils.readValue(config, SamlSetting.class);
                    return samlSetting.trimStringValues();
                });
    }

    /**
     * Blank values are dropped before decryption so they never reach the JSON parser; the result
     * keeps the order returned by the pattern lookup.
     */
    public List<SamlSetting> list() {
        return jfConfigService.getConfigByPattern("saml.setting.*")
                .stream()
                .map(ConfigModel::getConfig)
                .filter(StringUtils::isNotBlank)
                .map(cryptoService::decryptIfNeeded)
                .map(config -> {
                    SamlSetting samlSetting = jsonUtils.readValue(config, SamlSetting.class);
                    return samlSetting.trimStringValues();
                })
                .toList();
    }

    public void delete(String name) {
        // Existence is checked through getSetting, so the stored value is also decrypted and
        // parsed before the entry is deleted.
        if (getSetting(name).isEmpty()) {
            throw new NotFoundException("saml setting configuration not found. name: " + name);
        }
        jfConfigService.deleteConfig("saml.setting." + name);
    }

    /**
     * Get existing public certificate as PEM string.
     * If no certificate found, or regeneration is requested, a new one is created first.
     *
     * @return Existing or new certificate as PEM string
     */
    public String getPublicCertificateForEncryption(boolean regenerate) {
        // A new pair is made when either entry is missing or when regeneration is asked for, so a
        // lone key or a lone certificate is replaced by a matching pair.
        if (jfConfigService.getConfigOptional("access.saml.encrypted.assertion.private.key").isEmpty()
                || jfConfigService.getConfigOptional("access.saml.encrypted.assertion.crt").isEmpty()
                || regenerate) {
            log.debug("Regenerating SAML certificate");
            return PemHelper.objectAsString(createSamlCertificate());
        } else {
            // A blank stored certificate gives an empty result here, which is reported as a read
            // failure.
            return readCertificate()
                    .map(PemHelper::objectAsString)
                    .orElseThrow(() -> new BadRequestException("Failed To Read SAML SSO Certificate"));
        }
    }

    /**
     * The certificate is parsed straight from the stored PEM without decryptIfNeeded, unlike the
     * private key. Missing or blank entries give empty, and a parse failure becomes
     * BadRequestException.
     */
    public Optional<Certificate> readCertificate() {
        log.debug("Reading a SAML SSO certificate from file.");
        return jfConfigService.getConfigOptional("access.saml.encrypted.assertion.crt")
                .map(ConfigModel::getConfig)
                .filter(StringUtils::isNotBlank)
                .map(config -> {
                    try {
                        return PemHelper.readCertificate(config);
                    } catch (IOException e) {
                        throw new BadRequestException("Failed To Read SAML SSO Certificate", e);
                    }
                });
    }

    /**
     * Both entries must exist; this value is written into every general settings read.
     */
    private boolean certificateIsPresent() {
        return jfConfigService.getConfigOptional("access.saml.encrypted.assertion.crt").isPresent()
                && jfConfigService.getConfigOptional("access.saml.encrypted.assertion.private.key").isPresent();
    }

    /**
     * Three outcomes: null when the SAML realm is not enabled, an empty list when the general
     * switch is off, otherwise one entry per setting with integration enabled. Callers must handle
     * null separately from empty.
     */
    @Nullable
    public List<SamlAuthenticationUrlData> getAuthenticateUrlData() {
        List<String> enabledRealms = configurationServicePool.getInternalConfigurationService().getConfiguration()
                .getSecurity().getAuthentication().getEnabledRealms();
        if (!enabledRealms.contains(Realm.SAML.getName())) {
            return null;
        }
        if (this.getGeneralSettings().isEnable()) {
            return list()
                    .stream()
                    .filter(SamlSetting::enableIntegration)
                    .map(this::createSamlAuthenticationUrlData)
                    .toList();
        }
        return Collections.emptyList();
    }

    private SamlAuthenticationUrlData createSamlAuthenticationUrlData(SamlSetting setting) {
        // For example, a setting named "default" shows as "SAML SSO" with URL
        // "/access/api/ui/saml/authenticate/default", while "corp" shows as "corp" and its URL
        // ends in "/corp".
        String uiName = setting.name().equals("default") ? RT_SAML_SSO_DEFAULT_NAME : setting.name();
        return SamlAuthenticationUrlData.builder()
                .name(uiName)
                .url("/access/api/ui/saml/authenticate/" + setting.name())
                .autoRedirect(setting.autoRedirect())
                .build();
    }

    /**
     * Generates a 2048-bit key pair, builds the certificate, then saves both. Any generation,
     * certificate or I/O failure is logged and rethrown as BadRequestException.
     */
    private Certificate createSamlCertificate() {
        log.debug("Creating A Key Pair");
        try {
            KeyPair keyPair = JFrogCryptoHelper.generateKeyPair(2048);
            Certificate certificate = createCertificate(keyPair);
            saveKeys(keyPair, certificate);
            return certificate;
        } catch (CertificateGenerationException | CertificateException | IOException e) {
            log.debug("Failed To Create Keys For SAML SSO", e);
            throw new BadRequestException("Failed To Create Keys For SAML SSO", e);
        }
    }

    /**
     * Returns null, not an exception, when the entry is missing, decrypts to blank, or cannot be
     * parsed, so callers must check for null.
     */
    public PrivateKey getPrivateKey() {
        return jfConfigService.getConfigOptional("access.saml.encrypted.assertion.private.key")
                .map(ConfigModel::getConfig)
                .map(cryptoService::decryptIfNeeded)
                .filter(StringUtils::isNotBlank)
                .map(config -> {
                    try {
                        return PemHelper.readPrivateKey(config);
                    } catch (IOException e) {
                        // The failure is only logged; regeneration is triggered through
                        // getPublicCertificateForEncryption(true).
                        log.error("Could not load saml private key, consider regenerate certificate");
                        return null;
                    }
                })
                .orElse(null);
    }

    /**
     * Two separate atomic writes, private key first, and each replaces any earlier value without
     * reading it.
     */
    private void saveKeys(KeyPair keyPair, Certificate certificate) throws IOException {
        log.debug("Saving private key and certificate to file");
        jfConfigService.setConfigAtomic("access.saml.encrypted.assertion.private.key",
                prevValueIgnored -> PemHelper.privateKeyAsPemString(keyPair.getPrivate()));
        jfConfigService.setConfigAtomic("access.saml.encrypted.assertion.crt",
                prevValueIgnored -> PemHelper.certificateAsPemString(certificate));
        log.debug("Keys saved successfully");
    }

    private Certificate createCertificate(KeyPair keyPair) throws CertificateGenerationException, CertificateException {
        log.debug("Creating a certificate from key pair");
        String commonName = "saml-signer.example";
        // Builds a self-signed root certificate for the key pair with a fixed common name.
        X509Certificate cert = CertificateHelper.generateRootCertificate(keyPair, commonName, 1);
        // Re-parses the encoded bytes through the standard X509 factory, so the result is a plain
        // JDK Certificate built from the DER encoding.
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
        ByteArrayInputStream certificateByteStream = new ByteArrayInputStream(cert.getEncoded());
        return certificateFactory.generateCertificate(certificateByteStream);
    }

    public Optional<String> getCustomBaseUrl() {
        return artifactoryCustomUrlService.getCustomBaseUrl();
    }

    @Override
    public JsonNode collect() {
        // Returns null when nothing is stored; otherwise one object entry per setting, keyed by
        // its name.
        List<SamlSetting> samlSettings = list();

        if (samlSettings.isEmpty()) {
            return null;
        }

        ObjectNode result = yamlUtils.createObjectNode();

        samlSettings.forEach(setting -> {
            String key = setting.name();
            // Entries without a name cannot be keyed, so they are logged and left out; the
            // remaining settings are still collected.
            if (key == null) {
                log.warn("SAML setting does not have a key, skipping collection");
                return;
            }

            // we need to filter the setting from fields we do not want in access bootstrap
            ObjectNode settingNode = (ObjectNode) yamlUtils.valueToTree(mapSamlSettings(setting));
            result.set(key, settingNode);
        });
        return result;
    }

    @Override
    public String getSettingName() {
        return "samlSettings";
    }

    /**
     * Copies only the bootstrap fields, so name, LDAP group settings and any other fields not
     * listed are left out.
     */
    private SamlSettingsBootstrapModel mapSamlSettings(SamlSetting samlSetting) {
        if (samlSetting == null) {
            return null;
        }

        return SamlSettingsBootstrapModel.builder()
                .enableIntegration(samlSetting.enableIntegration())
                .certificate(samlSetting.certificate())
                .noAutoUserCreation(!samlSetting.autoUserCreation())
                .emailAttribute(samlSetting.emailAttribute())
                .nameIdAttribute(samlSetting.nameIdAttribute())
                .groupAttribute(samlSetting.groupAttribute())
                .loginUrl(samlSetting.loginUrl())
                .logoutUrl(samlSetting.logoutUrl())
                .serviceProviderName(samlSetting.serviceProviderName())
                .allowUserToAccessProfile(samlSetting.allowUserToAccessProfile())
                .autoRedirect(samlSetting.autoRedirect())
                .syncGroups(samlSetting.syncGroups())
                .verifyAudienceRestriction(samlSetting.verifyAudienceRestriction())
                .build();
    }

    /**
     * Replaces the stored general settings whole, whatever was stored before.
     */
    public void setGeneralSettings(SamlGeneralSetting settings) {
        jfConfigService.setConfigAtomic("saml.general.settings",
                prevValueIgnored -> jsonUtils.writeValueAsString(settings));
    }

    /**
     * Uses the stored value or computes and saves defaults, then always overrides
     * certificateIsPresent with the current state of the two key entries.
     */
    public SamlGeneralSetting getGeneralSettings() {
        return jfConfigService.getConfigOptional("saml.general.settings")
                .map(ConfigModel::getConfig)
                .map(config -> jsonUtils.readValue(config, SamlGeneralSetting.class))
                .orElseGet(this::getDefaultGeneralSamlSetting)
                .toBuilder()
                .certificateIsPresent(this.certificateIsPresent())
                .build();
    }

    /**
     * Computes defaults and persists them, so later reads find a stored value and skip this logic.
     */
    private SamlGeneralSetting getDefaultGeneralSamlSetting() {
        SamlGeneralSetting.SamlGeneralSettingBuilder builder = SamlGeneralSetting.builder();
        // Enables the general switch only when exactly one setting exists and its integration is
        // on; with zero or two settings the builder default stays. Each list() call reads the
        // config again.
        if (list().size() == 1 && list().getFirst().enableIntegration()) {
            builder.enable(true);
        }
        SamlGeneralSetting samlGeneralSetting = builder.build();
        this.setGeneralSettings(samlGeneralSetting);
        return samlGeneralSetting;
    }
}
