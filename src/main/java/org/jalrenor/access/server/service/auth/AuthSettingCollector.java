package org.jalrenor.access.server.service.auth;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Contributes the settings of one login provider to the support bundle.
 */
public interface AuthSettingCollector {

    JsonNode collect();

    String getSettingName();
}
