/*
 * Spring condition that lets an annotated bean register only when the system configuration turns
 * multi-tenancy on and sets both shared cache URL and shared cache parameters to non-blank values.
 */
package org.jalrenor.access.server.service.cache;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.home.AccessHome;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class MultiTenantCacheCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // Gives false when the bean factory or system configuration is null, when the flag is
        // unset (default false), or when either setting is absent, empty or whitespace-only.
        return Optional
                .ofNullable(context.getBeanFactory())
                .map(bf -> bf.getBean(AccessHome.class))
                .map(AccessHome::getSysConf)
                .map(sc -> sc.getBoolean("access.multiTenant.enabled", false)
                        && sc.get("shared.cache.url").filter(StringUtils::isNotBlank).isPresent()
                        && sc.get("shared.cache.params").filter(StringUtils::isNotBlank)
                                .isPresent())
                .orElse(false);
    }
}
