/*
 * Exposes a Spring bean holding the JaegerTracer that OpenTracerBuilder builds for the service
 * name "Access-Server".
 */
package org.jalrenor.access.util;

import io.jaegertracing.internal.JaegerTracer;

import org.jalrenor.common.opentracing.OpenTracerBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TracerConfig {
    TracerConfig() {
    }

    /**
     * Being static, this bean method can run without Spring first creating a TracerConfig
     * instance.
     */
    @Bean
    public static JaegerTracer initTracer() {
        return OpenTracerBuilder.getQuietJaegerTracer("Access-Server");
    }
}
