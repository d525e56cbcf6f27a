/*
 * Reads the stored proxy setting from the config store and turns it into a ProxyConfig for the
 * HTTP client. The stored value is decrypted if needed and parsed as JSON into a ProxySetting. It
 * is kept only when its key is set, and its password is then decrypted on its own.
 */
package org.jalrenor.access.server.service.communication;

import java.util.Optional;

import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.server.model.ProxySetting;
import org.jalrenor.access.server.service.jfconfig.JFConfigService;
import org.jalrenor.access.server.service.security.CryptoService;
import org.jalrenor.client5.http.model.ProxyConfig;
import org.jalrenor.common.JsonUtils;
import org.springframework.stereotype.Service;

/**
 * Provide methods to fetch proxy configuration from the jfconfig storage.
 */
@Service
public class ProxyService {
    String PROXY_CONF_KEY = "crowd.proxy.setting";

    private final JFConfigService jfConfigService;
    private final CryptoService cryptoService;

    public ProxyService(JFConfigService jfConfigService, CryptoService cryptoService) {
        this.jfConfigService = jfConfigService;
        this.cryptoService = cryptoService;
    }

    /**
     * Return the Proxy configuration from the jfconfig repository.
     *
     * @return Optional<ProxyConfig> or Optional.empty if no valid config found
     */
    public Optional<ProxyConfig> getProxyConfig() {
        // The chain ends with an empty Optional in three cases: there is no stored entry, a
        // mapping step returns null, or the key is null or empty.
        return jfConfigService.getConfigOptional(PROXY_CONF_KEY)
                .map(ConfigModel::getConfig)
                .map(cryptoService::decryptIfNeeded)
                .map(conf -> JsonUtils.getInstance().readValue(conf, ProxySetting.class))
                .filter(proxySetting -> proxySetting.getKey() != null && !proxySetting.getKey().isEmpty())
                .map(proxySetting -> {
                    ProxyConfig proxyConfig = new ProxyConfig();
                    proxyConfig.setHost(proxySetting.getHost());
                    proxyConfig.setPort(proxySetting.getPort());
                    proxyConfig.setUsername(proxySetting.getUsername());
                    // The password goes through decryptIfNeeded on its own, separately from the
                    // decryption of the whole stored document above.
                    proxyConfig.setPassword(cryptoService.decryptIfNeeded(proxySetting.getPassword()));
                    proxyConfig.setNtHost(proxySetting.getNtHost());
                    proxyConfig.setRedirectedToHosts(proxySetting.getRedirectedToHosts());
                    proxyConfig.setDomain(proxySetting.getDomain());
                    return proxyConfig;
                });
    }


}
