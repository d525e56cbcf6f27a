/*
 * Checks that an admin can store a log-shipping config and read an equal value back. A plain user
 * is refused both reading and writing with ForbiddenException. The principal logged in through
 * Principals decides each outcome, so the admin login comes before setConfig.
 */
package org.jalrenor.access.server.service.logshipping;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;
import java.util.Map;

import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.jalrenor.access.server.testsupport.perms.Principals;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The log-shipping configuration the program keeps for an admin.
 */
class LogShippingJobTest {

    private static final ConfigurableApplicationContext context = AccessTestServer.context();

    @Test
    void anAdminStoresAndReadsTheConfigOthersAreRefused() {
        LogShippingService logShipping = context.getBean(LogShippingService.class);
        LogShippingConfig config = new LogShippingConfig();
        // The config is set as free-form properties: an enabled flag and one JSON target.
        config.setProperty("enabled", true);
        config.setProperty("targets", List.of(Map.of("url", "https://logs.example.com/intake", "format", "json")));

        Principals.loginAsAdmin(context);
        logShipping.setConfig(config);
        // getConfig returns an Optional holding an equal config.
        assertThat(logShipping.getConfig()).hasValue(config);

        Principals.createUser(context, "ls-gina");
        Principals.loginAs(context, "ls-gina");
        assertThatThrownBy(logShipping::getConfig).isInstanceOf(ForbiddenException.class);
        // Writing an empty config is refused as well.
        assertThatThrownBy(() -> logShipping.setConfig(new LogShippingConfig())).isInstanceOf(ForbiddenException.class);
    }
}
