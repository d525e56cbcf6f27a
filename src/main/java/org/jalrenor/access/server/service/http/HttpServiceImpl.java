/*
 * Resolves two values from an incoming servlet request: the client address, taken from
 * X-Forwarded-For when it holds a usable non-loopback IP and from the socket otherwise, and a
 * subdomain label read from the X-JFrog-Override-Base-Url header. Both paths read headers through
 * getHeaderValues. The loopback check goes through a short-lived cache that wraps the CIDR-style
 * matchers, with a plain string lookup as fallback.
 */
package org.jalrenor.access.server.service.http;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.net.HttpHeaders;
import com.google.common.util.concurrent.UncheckedExecutionException;

import jakarta.annotation.Nonnull;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.core5.net.InetAddressUtils;
import org.springframework.security.web.util.matcher.IpAddressMatcher;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class HttpServiceImpl implements HttpService {
    private static final Set<String> LOCALHOSTS = Set.of("127.0.0.1", "0:0:0:0:0:0:0:1", "::1");
    /**
     * One matcher is built per loopback literal, so the IPv6 forms and the IPv4 form are each
     * compared as addresses rather than only as text.
     */
    private static final Set<IpAddressMatcher> MATCHERS = LOCALHOSTS.stream().map(IpAddressMatcher::new).collect(Collectors.toSet());

    public static final String X_JFROG_OVERRIDE_BASE_URL = "X-JFrog-Override-Base-Url";

    public static final String EMPTY_SUBDOMAIN = "";

    /**
     * Each address's loopback verdict is kept for two seconds after it is loaded, so repeated
     * requests from the same address skip the matcher loop.
     */
    private final LoadingCache<String, Boolean> ipAddressMatcherCache = CacheBuilder.newBuilder()
            .expireAfterWrite(2, TimeUnit.SECONDS)
            .build(new CacheLoader<>() {
                @Override
                public Boolean load(@Nonnull String key) {
                    return matchIpAddress(key);
                }
            });
    private static final Pattern BASE_URL_PATTERN = Pattern.compile("https?://(?:www\\.)?([a-zA-Z0-9-]+)\\.");

    @Override
    public String getRemoteAddress(HttpServletRequest request) {
        List<String> headerValues = getHeaderValues(request, HttpHeaders.X_FORWARDED_FOR);
        if (!headerValues.isEmpty()) {
            // The last value is the one the nearest proxy added; the values before it are as the client sent them.
            Optional<String> lastValue = headerValues.stream()
                    .filter(value -> !Objects.isNull(value))
                    .flatMap(value -> Arrays.stream(value.split(",")))
                    .map(String::trim)
                    .filter(value -> InetAddressUtils.isIPv4Address(value) || InetAddressUtils.isIPv6Address(value))
                    .filter(value -> !StringUtils.isBlank(value) && !isLocalhost(value))
                    .reduce((earlier, later) -> later);
            if (lastValue.isPresent()){
                return lastValue.get();
            }
            log.debug("{} {} header found, ignoring", headerValues, HttpHeaders.X_FORWARDED_FOR);
        }
        // Reached when the header is absent or every entry was filtered out.
        return request.getRemoteAddr();
    }

    public List<String> getHeaderValues(HttpServletRequest request, String name) {
        Enumeration<String> headerValues = request.getHeaders(name);
        // The servlet API allows getHeaders to return null when the container denies header
        // access, so null becomes an empty list.
        if (headerValues == null) {
            return List.of();
        }
        return Collections.list(headerValues);
    }

    private boolean matchIpAddress(String remoteAddress) {
        try {
            return MATCHERS.stream().anyMatch(m -> m.matches(remoteAddress));
        } catch (Exception e) {
            log.trace("Could not guess if '{}' is localhost using DNS resolver,falling back to string comparison", remoteAddress, e);
            // Any failure in the matchers falls back to exact text comparison against the same
            // literals.
            return LOCALHOSTS.contains(remoteAddress);
        }
    }

    private boolean isLocalhost(String ip) {
        try {
            return ipAddressMatcherCache.get(ip);
        } catch (ExecutionException | UncheckedExecutionException e) {
            log.warn("Could not fetch result for ip '{}' from cache", ip, e);
            // A failed cache load counts as not loopback, so the address stays eligible in
            // getRemoteAddress.
            return false;
        }
    }

    public String getSubdomainFromBaseUrl(HttpServletRequest request) {
        List<String> headerValues = getHeaderValues(request, X_JFROG_OVERRIDE_BASE_URL);
        // Only the first non-blank value is used; any later header lines are ignored.
        Optional<String> baseUrl = headerValues.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(StringUtils::isNotBlank)
                .findFirst();

        String subdomain = EMPTY_SUBDOMAIN;
        if (baseUrl.isPresent()) {
            Matcher matcher = BASE_URL_PATTERN.matcher(baseUrl.get());
            if (matcher.find()) {
                subdomain = matcher.group(1);
            }
        }
        log.debug("Subdomain name from baseUrl is {}", subdomain);
        return subdomain;
    }
}
