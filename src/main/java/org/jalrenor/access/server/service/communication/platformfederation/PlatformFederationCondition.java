/*
 * Enables the platform federation beans only when the system configuration flag
 * access.federation.enabled is true, with false as the default when the key is absent.
 */
package org.jalrenor.access.server.service.communication.platformfederation;

import com.jalrenor.sysconf.SysConfig;

import java.util.Optional;

import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.service.SystemConfigCondition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Condition for enabling Platform Federation feature
 */
public class PlatformFederationCondition extends SystemConfigCondition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // Returns false rather than failing when there is no bean factory, no AccessHome bean, or
        // no SysConf from AccessHome, because each empty step ends in orElse(false).
        return Optional.ofNullable(context.getBeanFactory())
                .map(bf -> bf.getBeanProvider(AccessHome.class).getIfAvailable())
                .map(AccessHome::getSysConf)
                .map(this::matches)
                .orElse(false);
    }

    @Override
    public boolean matches(SysConfig config) {
        return config.getBoolean("access.federation.enabled", false);
    }
}
