/*
 * Contract for resolving an optional configured base URL, a base URL for a given request, and an
 * override context path.
 */
package org.jalrenor.access.server.service.platform.customurl;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

public interface ArtifactoryCustomUrlService {

    Optional<String> getCustomBaseUrl();

    String getBaseUrl(HttpServletRequest request);

    String getOverrideContextPath();
}
