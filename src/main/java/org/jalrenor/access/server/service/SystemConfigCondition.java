/*
 * Spring Condition base whose subclasses decide bean registration from the system configuration.
 * The context's bean factory yields the AccessHome bean, and its SysConf is handed to the abstract
 * matches(SysConfig). A null bean factory or a null SysConf makes the condition false, so the
 * abstract method only ever receives a non-null config.
 */
package org.jalrenor.access.server.service;

import com.jalrenor.sysconf.SysConfig;

import java.util.Optional;

import org.jalrenor.access.server.home.AccessHome;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Utility class to have configuration based condition resolution for autoconfig classes.
 */
public abstract class SystemConfigCondition implements Condition {

    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return Optional.ofNullable(context.getBeanFactory()).map(bf -> bf.getBean(AccessHome.class)).map(AccessHome::getSysConf).map(this::matches).orElse(false);
    }

    public abstract boolean matches(SysConfig conf);
}
