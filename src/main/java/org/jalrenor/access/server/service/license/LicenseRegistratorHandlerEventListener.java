/*
 * Reacts to platform configuration updates on non-SaaS installs by rebuilding the license
 * registration config and writing it under a fixed config key. The listener loads every license
 * key with its hash and looks at the first product of each license. If exactly one distinct
 * registration token appears, only that token is stored, encrypted. Otherwise a record of hash,
 * product id and product name is stored for each license. The JSON is written only when it differs
 * from what is already stored.
 */
package org.jalrenor.access.server.service.license;

import io.vavr.control.Try;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.common.PlatformConfigUpdateType;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.jfconfig.JFConfigService;
import org.jalrenor.access.server.service.license.model.LicenseRecordLicenseRegistrationModel;
import org.jalrenor.access.server.service.license.model.LicenseRegistrationConfigModel;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigUpdate;
import org.jalrenor.access.server.startup.EncryptionWrapperService;
import org.jalrenor.common.JsonUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class LicenseRegistratorHandlerEventListener {

    private static final Logger log = LoggerFactory.getLogger(LicenseRegistratorHandlerEventListener.class);
    private static final JsonUtils jsonMapper = JsonUtils.getInstance();
    private static final String REGISTRATION_KEY_TOKEN_PROPERTIES = "registrationKeyToken";
    private static final String CONFIG_KEY = "jfconnect.entitlements.register";
    /**
     * matches() needs the whole key to fit, with at least one character before ".license.key". For
     * example, "abc.license.key" matches, but "license.key" and "abc.license.key.old" do not.
     */
    private static final Pattern CONFIG_STORE_LICENSE_KEY_PATTERN = Pattern.compile("(.+)\\.license\\.key");
    private final LegacyLicenseService legacyLicenseService;
    private final JFConfigService jfConfigService;
    private final EncryptionWrapperService encryptionWrapperService;
    private final boolean isSaas;

    public LicenseRegistratorHandlerEventListener(LegacyLicenseService legacyLicenseService,
                                                  JFConfigService jfConfigService,
                                                  EncryptionWrapperService encryptionWrapperService,
                                                  AccessInternalConfigurationService configurationService) {
        this.encryptionWrapperService = encryptionWrapperService;
        this.legacyLicenseService = legacyLicenseService;
        this.jfConfigService = jfConfigService;
        // The SaaS flag is read once, at construction, so a later change to the system
        // configuration does not affect this listener.
        this.isSaas = configurationService.getSystemConfiguration().getIsSaas();
    }

    @EventListener(PlatformConfigUpdate.class)
    public void listenToLicenseChanges(PlatformConfigUpdate update) {
        if (isSaas) {
            return;
        }
        // A full invalidation always triggers a rebuild. A plain update triggers one only for a
        // matching license key. Every other update type is ignored.
        if (update.getType() == PlatformConfigUpdateType.FULL_INVALIDATION
                || (update.getType() == PlatformConfigUpdateType.UPDATE
                && CONFIG_STORE_LICENSE_KEY_PATTERN.matcher(update.getConfigKey()).matches())) {
            handleLicenseConfigUpdate();
        }
    }

    private void handleLicenseConfigUpdate() {
        log.debug("Handling license update for registration token...");
        List<Pair<License, String>> licensesAndHashes = getLicensesAndHashes();
        List<License> licenses = licensesAndHashes.stream().map(Pair::getLeft).collect(Collectors.toList());
        // The token branch wins only when getRegistrationTokenFromLicenses yields a value. With no
        // licenses at all, the fallback stores a model with an empty licenses list.
        LicenseRegistrationConfigModel config =
                getRegistrationTokenFromLicenses(licenses)
                        .map(this::createConfigModelFromRegistrationToken)
                        .orElseGet(() -> createConfigModelFromLicenses(licensesAndHashes));
        storeConfig(config);
        log.debug("Done handling license update for registration token.");
    }

    private void storeConfig(LicenseRegistrationConfigModel registrationTokenFromLicenses) {
        LicenseRegistrationConfigModel encryptedConfig = getEncryptedConfig(registrationTokenFromLicenses);
        String content = jsonMapper.writeValueAsString(encryptedConfig);
        // The new value ignores the previous one. The predicate skips the write when the stored
        // string already equals the new JSON, which avoids rewriting identical content.
        jfConfigService.setConfigAtomicWithPredicate(CONFIG_KEY, prevConfig -> content, prevConfig -> !content.equals(prevConfig));
    }

    private LicenseRegistrationConfigModel getEncryptedConfig(LicenseRegistrationConfigModel config) {
        // Only the token is encrypted. A model built from license records passes through
        // unchanged.
        if (config.getRegistrationToken() != null) {
            return config.toBuilder()
                    .registrationToken(encryptionWrapperService.getMasterEncryptionWrapper().encryptIfNeeded(config.getRegistrationToken()))
                    .build();
        }
        return config;
    }

    private LicenseRegistrationConfigModel createConfigModelFromLicenses(List<Pair<License, String>> licensesAndHashes) {
        List<LicenseRecordLicenseRegistrationModel> licensesModel =
                licensesAndHashes.stream()
                        .map(pair -> licenseAndHashToLicenseConfigModel(pair.getLeft(), pair.getRight()))
                        .collect(Collectors.toList());
        return LicenseRegistrationConfigModel.builder().licenses(licensesModel).build();
    }

    private LicenseRegistrationConfigModel createConfigModelFromRegistrationToken(String registrationToken) {
        return LicenseRegistrationConfigModel.builder().registrationToken(registrationToken).build();
    }

    private LicenseRecordLicenseRegistrationModel licenseAndHashToLicenseConfigModel(License license, String licenseHash) {
        // A license with an empty product map makes getFirstProduct throw. That exception is not
        // caught here, so it aborts the whole rebuild and nothing is stored.
        Pair<String, Product> firstProduct = getFirstProduct(license);
        Product product = firstProduct.getRight();
        String productName = firstProduct.getLeft();
        return LicenseRecordLicenseRegistrationModel.builder()
                .hash(licenseHash)
                .productId(product.getId())
                .productName(productName)
                .build();
    }

    private Optional<String> getRegistrationTokenFromLicenses(List<License> licenses) {
        // Licenses whose first product has no token property add nothing. Equal tokens collapse in
        // the set. For example, tokens "A", "A" and none give {A}, so A is used, while "A" and "B"
        // give two entries and an empty result.
        Set<String> registrationTokensSet = licenses.stream()
                .map(this::getFirstProduct)
                .map(Pair::getRight)
                .map(product -> Optional.ofNullable((String) product.getProperties().get(REGISTRATION_KEY_TOKEN_PROPERTIES)))
                .flatMap(Optional::stream)
                .collect(Collectors.toSet());
        if (registrationTokensSet.size() > 1) {
            log.warn("Found more then one different registration token in licenses, sending all licenses to entitlement server");
            return Optional.empty();
        }
        return registrationTokensSet.stream().findFirst();
    }

    private Pair<String, Product> getFirstProduct(License license) {
        // The first product is the entry with the smallest key in natural String order, so keys
        // "b" and "a" pick "a", whatever the map's own iteration order is.
        return license.getProducts().entrySet()
                .stream()
                .min(Map.Entry.comparingByKey())
                .map(entry -> Pair.of(entry.getKey(), entry.getValue()))
                .orElseThrow(() -> new IllegalArgumentException("License without product"));
    }

    /**
     * A key that fails to load (loadLicense gives null) or hash is dropped, so the remaining licenses
     * are still processed.
     */
    private List<Pair<License, String>> getLicensesAndHashes() {
        // Loading and hashing run inside a single Try, so a failure in either logs a warning and
        // drops that key, and surviving pairs keep the order of the key stream.
        return legacyLicenseService.getJpdLicenseKeys()
                .map(licenseKey -> Try.of(() -> Pair.of(legacyLicenseService.loadLicense(licenseKey), legacyLicenseService.hashLicenseKey(licenseKey))
                        ).onFailure(e -> log.warn("Invalid license. ", e))
                        .getOrNull()
                )
                .filter(pair -> pair != null && pair.getLeft() != null)
                .collect(Collectors.toList());
    }

}
