/*
 * Reads and writes the log-shipping settings as JSON under one config key, and requires admin
 * rights for both operations.
 */
package org.jalrenor.access.server.service.logshipping;

import jakarta.validation.constraints.NotNull;

import java.util.Optional;

import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.jfconfig.JFConfigService;
import org.jalrenor.common.JsonUtils;
import org.springframework.stereotype.Service;

@Service
public class LogShippingServiceImpl implements LogShippingService {
  private static final String CONFIG_KEY = "logshipping.config";

  private final AuthorizationService authorizationService;
  private final JFConfigService jfConfigService;
  private final JsonUtils jsonUtils;

  public LogShippingServiceImpl(
      JFConfigService jfConfigService, AuthorizationService authorizationService) {
    this.jfConfigService = jfConfigService;
    this.authorizationService = authorizationService;
    this.jsonUtils = JsonUtils.getInstance();
  }

  @Override
  public Optional<LogShippingConfig> getConfig() {
    this.authorizationService.assertAdmin();
    // An absent key gives an empty Optional; a present one is parsed into LogShippingConfig.
    return jfConfigService.getConfigOptional(CONFIG_KEY).map(configModel -> jsonUtils.readValue(configModel.getConfig(), LogShippingConfig.class));
  }

  @Override
  public void setConfig(@NotNull LogShippingConfig config) {
    this.authorizationService.assertAdmin();
    // The atomic setter's function ignores the current stored value and writes the serialized
    // config, replacing whatever was there.
    jfConfigService.setConfigAtomic(CONFIG_KEY, configModel -> jsonUtils.writeValueAsString(config));
  }
}
