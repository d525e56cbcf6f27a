package org.jalrenor.access.common;

import com.fasterxml.jackson.core.Version;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.rpc.Configuration;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Reads the client version from the header of the current HTTP request that access clients send, "kind/version"
 * (e.g. "java/7.150.0"), the same value {@link ClientVersionClientInterceptor} sends over gRPC. A request without it
 * does not come from an access client of a known kind, so nothing is held back from it.
 */
@Slf4j
@Component
public class AccessClientVersionProviderImpl implements AccessClientVersionProvider {
    static final String CLIENT_VERSION_HEADER = Configuration.CLIENT_VERSION_KEY.name();

    @Override
    public boolean isAccessVersionSatisfyMin(Map<String, Version> minVersions, boolean excludeForAllVersions) {
        if (excludeForAllVersions) {
            return false;
        }
        return currentClientVersion()
                .map(value -> satisfies(value, minVersions))
                .orElse(true);
    }

    static boolean satisfies(String clientVersionHeader, Map<String, Version> minVersions) {
        String[] parts = clientVersionHeader.trim().split("/", 2);
        Version minVersion = parts.length == 2 ? minVersions.get(parts[0].toLowerCase(Locale.ROOT)) : null;
        if (minVersion == null || minVersion.isUnknownVersion()) {
            return true;
        }
        Version clientVersion = AccessClientVersionProvider.parseVersionString(parts[1].trim());
        if (clientVersion.isUnknownVersion()) {
            log.debug("Could not parse client version '{}'", clientVersionHeader);
            return false;
        }
        return clientVersion.compareTo(minVersion) >= 0;
    }

    private Optional<String> currentClientVersion() {
        if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes) {
            HttpServletRequest request = attributes.getRequest();
            return Optional.ofNullable(request.getHeader(CLIENT_VERSION_HEADER)).filter(StringUtils::isNotBlank);
        }
        return Optional.empty();
    }
}
