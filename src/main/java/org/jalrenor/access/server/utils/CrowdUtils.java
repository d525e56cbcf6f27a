package org.jalrenor.access.server.utils;

import com.atlassian.crowd.model.authentication.CookieConfiguration;
import com.atlassian.crowd.service.client.ClientPropertiesImpl;

import jakarta.servlet.http.Cookie;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.model.ProxySetting;
import org.jalrenor.access.server.model.authentication.CrowdSetting;

/**
 * Builds the Crowd client settings and the Crowd SSO cookie.
 */
public final class CrowdUtils {

    private CrowdUtils() {
    }

    /**
     * The proxy is used only when the setting asks for the default proxy and one is given.
     */
    public static ClientPropertiesImpl buildClientProps(CrowdSetting crowdSetting, ProxySetting proxySetting) {
        Properties properties = new Properties();
        putIfNotNull(properties, "crowd.server.url", crowdSetting.getServerUrl());
        putIfNotNull(properties, "application.name", crowdSetting.getApplicationName());
        putIfNotNull(properties, "application.password", crowdSetting.getPassword());
        if (crowdSetting.isUseDefaultProxy() && proxySetting != null) {
            putIfNotNull(properties, "http.proxy.host", proxySetting.getHost());
            properties.setProperty("http.proxy.port", String.valueOf(proxySetting.getPort()));
            putIfNotNull(properties, "http.proxy.username", proxySetting.getUsername());
            putIfNotNull(properties, "http.proxy.password", proxySetting.getPassword());
        }
        return ClientPropertiesImpl.newInstanceFromProperties(properties);
    }

    /**
     * The SSO cookie holding the Crowd token, as Crowd's cookie settings describe it; null when the
     * settings are not known.
     */
    public static Cookie buildCookie(CookieConfiguration cookieConfig, String token) {
        if (cookieConfig == null) {
            return null;
        }
        Cookie cookie = new Cookie(cookieConfig.getName(), token);
        if (StringUtils.isNotBlank(cookieConfig.getDomain())) {
            cookie.setDomain(cookieConfig.getDomain());
        }
        cookie.setSecure(cookieConfig.isSecure());
        cookie.setPath("/");
        cookie.setHttpOnly(true);
        return cookie;
    }

    private static void putIfNotNull(Properties properties, String key, String value) {
        if (value != null) {
            properties.setProperty(key, value);
        }
    }
}
