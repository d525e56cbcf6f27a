package org.jalrenor.access.server;

import org.jalrenor.metrics.providers.FeatureAdoptionProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * Configures FeatureAdoptionProvider beans
 */
@Configuration
public class FeatureAdoptionConfig {

    /**
     * Create FeatureAdoptionProvider for promoting feature usage Metric.
     *
     * @return created {@link FeatureAdoptionProvider}
     */
    @Bean
    @Primary
    public FeatureAdoptionProvider featureAdoptionProvider() {
        // Primary, so this provider is injected wherever a FeatureAdoptionProvider is asked for
        // without a name or qualifier.
        return new FeatureAdoptionProvider("jfac");
    }

    /**
     * Create FeatureAdoptionProvider for supporting another metrics, such as end-points metrics.
     *
     * @return created {@link FeatureAdoptionProvider}
     */
    @Bean
    public FeatureAdoptionProvider featureAdoptionMetricsProvider() {
        // Not primary: injecting this one needs the bean name featureAdoptionMetricsProvider or a
        // matching qualifier.
        return new FeatureAdoptionProvider("", "jfac");
    }
}
