package org.jalrenor.access.server.service.cache;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Matches when the multi-tenant shared cache is not in use, so the node-local caches are.
 */
public class SingleTenantCacheCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return !new MultiTenantCacheCondition().matches(context, metadata);
    }
}
