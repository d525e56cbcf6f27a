// Stand-in for the platform's eventing library: Spring conditions for fallback outbox beans.
package org.jalrenor.eventing.jfbus.outbox.condition;

import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxAppBridgeProvider;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.ConfigurationCondition;
import org.springframework.core.type.AnnotatedTypeMetadata;

public final class OutboxMissingBeanConditions {
    private OutboxMissingBeanConditions() {
    }

    /**
     * Matches while no OutboxAppBridgeProvider bean is registered.
     */
    public static class MissingOutboxAppBridgeProvider implements ConfigurationCondition {
        @Override
        public ConfigurationPhase getConfigurationPhase() {
            return ConfigurationPhase.REGISTER_BEAN;
        }

        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            return context.getBeanFactory() == null
                    || context.getBeanFactory().getBeanNamesForType(OutboxAppBridgeProvider.class, true, false).length == 0;
        }
    }
}
