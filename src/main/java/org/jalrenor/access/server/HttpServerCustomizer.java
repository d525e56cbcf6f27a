package org.jalrenor.access.server;

import org.apache.coyote.AbstractProtocol;
import org.jalrenor.access.server.service.configuration.SystemConfiguration;
import org.springframework.boot.tomcat.ConfigurableTomcatWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Puts the embedded HTTP server on the port the router registration announces ({@code access.http.port}) with
 * the connector thread limit the Tomcat threads metric measures against ({@code access.tomcat.connector.maxThreads}).
 */
@Component
@Order(Ordered.LOWEST_PRECEDENCE)
public class HttpServerCustomizer implements WebServerFactoryCustomizer<ConfigurableTomcatWebServerFactory> {

    private final SystemConfiguration systemConfiguration;

    public HttpServerCustomizer(SystemConfiguration systemConfiguration) {
        this.systemConfiguration = systemConfiguration;
    }

    @Override
    public void customize(ConfigurableTomcatWebServerFactory factory) {
        factory.setPort(systemConfiguration.getHttpServerPort());
        factory.addConnectorCustomizers(connector -> {
            if (connector.getProtocolHandler() instanceof AbstractProtocol<?> protocol) {
                protocol.setMaxThreads(systemConfiguration.getTomcatConnectorMaxThreads());
            }
        });
    }
}
