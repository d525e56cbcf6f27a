package org.jalrenor.access.server.service.logshipping;

import jakarta.validation.constraints.NotNull;

import java.util.Optional;

/**
 * The log shipping configuration. Reading and writing it require an admin.
 */
public interface LogShippingService {

    Optional<LogShippingConfig> getConfig();

    void setConfig(@NotNull LogShippingConfig config);
}
