package org.jalrenor.access.server.service.proxy;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.model.ProxySetting;

/**
 * The configured proxies. Each service id is served by at most one proxy; the platform default proxy serves
 * every service that no other proxy claims.
 */
public interface ProxySettingsService {

    void create(ProxySetting proxySetting);

    void update(String proxyKey, ProxySetting proxySetting);

    List<ProxySetting> getAllProxies(boolean withPassword);

    /**
     * Null for an unknown key.
     */
    ProxySetting getProxySetting(String proxyKey, boolean withPassword);

    void delete(List<String> proxyKeys);

    List<String> getProxyKeys();

    /**
     * Every service id that a configured proxy names: the ids a platform default proxy stands for.
     */
    default List<String> getProxiesAllServicesIds() {
        return getAllProxies(false).stream()
                .map(ProxySetting::getServices)
                .filter(Objects::nonNull)
                .flatMap(services -> Arrays.stream(services.split(",")))
                .map(String::trim)
                .filter(StringUtils::isNotBlank)
                .distinct()
                .toList();
    }
}
