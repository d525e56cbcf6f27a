/*
 * Supplies the shared RestTemplate bean, built with a connect timeout taken from the cluster sync
 * timeout in the internal configuration.
 */
package org.jalrenor.access.server.service.communication.config;

import java.time.Duration;

import org.jalrenor.access.server.service.configuration.InternalConfigurationServiceImpl;
import org.springframework.boot.restclient.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RestConfiguration {

    @Bean
    RestTemplate restTemplate(InternalConfigurationServiceImpl configurationService) {
        // The timeout is read once, when the bean is created, so later configuration changes do
        // not reach this template.
        return new RestTemplateBuilder()
                .connectTimeout(Duration.ofMillis(configurationService.getConfiguration().getCluster().getSync().getTimeoutMillis()))
                .build();
    }
}
