/*
 * Decides, from the system configuration of the home bean, whether the shared cache setup applies.
 */
package org.jalrenor.access.server.service.cache;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.home.AccessHome;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Matches when a shared cache is configured: both shared.cache.url and shared.cache.params are
 * non-blank.
 */
public class DistributedCacheCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // The Optional chain turns a missing bean factory or system configuration into false. A
        // property that is absent, empty or only whitespace also fails. getBean itself throws if
        // no home bean is registered.
        return Optional.ofNullable(context.getBeanFactory())
                .map(bf -> bf.getBean(AccessHome.class))
                .map(AccessHome::getSysConf)
                .map(sc -> sc.get("shared.cache.url").filter(StringUtils::isNotBlank).isPresent()
                        && sc.get("shared.cache.params").filter(StringUtils::isNotBlank).isPresent())
                .orElse(false);
    }
}
