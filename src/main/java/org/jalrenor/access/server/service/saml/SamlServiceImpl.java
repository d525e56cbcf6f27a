/*
 * Persists one SAML setting as JSON under the platform configuration key "saml.setting". Writes
 * are passed through the crypto service's encrypt step and reads through its decrypt step, so both
 * methods must keep the same key and format.
 */
package org.jalrenor.access.server.service.saml;

import java.util.Optional;

import org.jalrenor.access.server.model.SamlSetting;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigEntity;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigService;
import org.jalrenor.access.server.service.security.CryptoService;
import org.jalrenor.common.JsonUtils;
import org.springframework.stereotype.Service;

@Service
public class SamlServiceImpl implements SamlService {

    private final PlatformConfigService platformConfigService;
    private final CryptoService cryptoService;

    public SamlServiceImpl(PlatformConfigService platformConfigService, CryptoService cryptoService) {
        this.platformConfigService = platformConfigService;
        this.cryptoService = cryptoService;
    }

    @Override
    public void upsertSamlSetting(SamlSetting samlSetting) {
        // The previous stored value is ignored, so each upsert replaces the whole setting rather
        // than merging fields.
        platformConfigService.atomicUpdateConfigurationAnonymous("saml.setting", prevValueIgnored ->
                cryptoService.encryptIfNeeded(JsonUtils.getInstance().writeValueAsString(samlSetting)));
    }

    @Override
    public Optional<SamlSetting> getSamlSetting() {
        // Returns an empty Optional when nothing is stored under the key.
        return platformConfigService.getConfiguration("saml.setting")
                .map(PlatformConfigEntity::getConfig)
                .map(cryptoService::decryptIfNeeded)
                .map(config -> JsonUtils.getInstance().readValue(config, SamlSetting.class));
    }

}
