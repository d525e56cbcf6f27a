/*
 * Works out the externally visible base URL for an incoming request, and the configured context
 * path. The base URL is chosen in this order: the override header as given; then the cached custom
 * base URL rewritten to the request's scheme; then the forwarded host and protocol headers; and
 * last the request's server name. A router port is appended when the request port is not the
 * default for its scheme. The custom URL comes from the configuration client through a per-tenant
 * cache.
 */
package org.jalrenor.access.server.service.platform.customurl;

import com.google.common.util.concurrent.UncheckedExecutionException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.service.cache.TenantAwareLazyObject;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.platform.ArtifactoryConfigurationClient;
import org.jalrenor.client.util.PathUtils;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Primary
@Service
@Slf4j
public class ArtifactoryCustomUrlServiceImpl implements ArtifactoryCustomUrlService {

    /**
     * A configured override context path equal to this word, in any case, means no context path at
     * all.
     */
    private static final String EMPTY_CONTEXT_PATH = "empty";

    private final InternalConfigurationServicePool configurationServicePool;
    private final TenantAwareLazyObject<Optional<String>> customUrlCache;

    public ArtifactoryCustomUrlServiceImpl(ArtifactoryConfigurationClient artifactoryClient,
                                           InternalConfigurationServicePool configurationServicePool,
                                           MultiTenantService multiTenantService) {
        this.configurationServicePool = configurationServicePool;
        // The cache calls the client on first use and again after its ten-minute expiry, so a
        // changed remote base URL can take up to that long to show.
        this.customUrlCache = new TenantAwareLazyObject<>(artifactoryClient::getCustomBaseUrl, 10, TimeUnit.MINUTES,
                multiTenantService);
    }

    @Override
    public Optional<String> getCustomBaseUrl() {
        try {
            return customUrlCache.get();
        } catch (UncheckedExecutionException e) {
            log.warn("Unable to fetch custom url.", e);
            return Optional.empty();
        }
    }

    public String getBaseUrl(HttpServletRequest request) {
        String overrideBaseUrl = request.getHeader("X-JFrog-Override-Base-Url");
        log.debug("Override base url: {}", overrideBaseUrl);
        return StringUtils.isNotBlank(overrideBaseUrl)
                ? overrideBaseUrl
                : getCustomBaseUrl()
                .map(baseUrl -> getBaseUrl(request, baseUrl))
                .orElseGet(() -> getServerUrl(request));
    }

    public String getOverrideContextPath() {
        try {
            // Example: "/repo/" becomes "repo" after both trims and is returned as "/repo";
            // "EMPTY" is returned as "".
            String contextPath = PathUtils.trimLeadingSlashes(
                    (configurationServicePool.getInternalConfigurationService().getConfiguration())
                            .getSecurity().getAuthentication().getOverrideArtifactoryContextPath());
            contextPath = PathUtils.trimTrailingSlashes(contextPath);
            contextPath = EMPTY_CONTEXT_PATH.equalsIgnoreCase(contextPath) ? "" : "/" + contextPath;
            return contextPath;
        } catch (IllegalStateException e) {
            log.error("Unable to get override context path, {}", e.getMessage());
            log.debug("", e);
        }
        // Fall back to the default context path.
        return "/artifactory";
    }

    // Applies the request's scheme to the configured base URL.
    private String getBaseUrl(HttpServletRequest httpRequest, String baseUrl) {
        // Returns null for an empty URL; the caller depends on this to fall back to the server
        // URL.
        if (!StringUtils.isEmpty(baseUrl)) {
            String scheme = httpRequest.getScheme();
            if (baseUrl.startsWith(scheme + "://")) {
                return baseUrl;
            }
            int idx = baseUrl.indexOf("://");
            if (idx > 0) {
                return scheme + "://" + baseUrl.substring(idx + "://".length());
            }
            return scheme + "://" + baseUrl;
        }
        return null;
    }

    private String getServerUrl(HttpServletRequest httpRequest) {
        String forwardedHostUrl = getForwardedHostUrl(httpRequest);
        // Proxy headers take priority over the host and port the request itself reports.
        if (forwardedHostUrl != null) {
            return forwardedHostUrl;
        }

        log.trace("Resolving base url from request");
        int port = httpRequest.getServerPort();
        String scheme = httpRequest.getScheme();
        if (isDefaultPort(scheme, port)) {
            return scheme + "://" + httpRequest.getServerName();
        }
        return scheme + "://" + httpRequest.getServerName() + ":" +
                configurationServicePool.getSystemConfiguration().getRouterExternalPort();
    }

    private String getForwardedHostUrl(HttpServletRequest httpRequest) {
        String forwardedHost = httpRequest.getHeader("x-forwarded-host");
        String forwardedScheme = httpRequest.getHeader("x-forwarded-proto");
        // Both headers must be non-blank; a host without a protocol is ignored.
        if (StringUtils.isNotBlank(forwardedHost) && StringUtils.isNotBlank(forwardedScheme)) {
            log.trace("Found {} header, {}", "x-forwarded-host", forwardedHost);
            return forwardedScheme + "://" + forwardedHost;
        }
        return null;
    }

    private static boolean isDefaultPort(String scheme, int port) {
        // Only 80 with http and 443 with https count as default, with the scheme compared
        // case-insensitively; any other combination gets an explicit port.
        switch (port) {
            case 80:
                return "http".equalsIgnoreCase(scheme);
            case 443:
                return "https".equalsIgnoreCase(scheme);
            default:
                return false;
        }
    }

}
