package org.jalrenor.access.server.security.authentication;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.annotation.OrderUtils;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.DefaultAuthenticationEventPublisher;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.event.AuthenticationFailureBadCredentialsEvent;

/**
 * The authentication manager of the login services: every authentication provider bean, in the
 * order of their {@link jakarta.annotation.Priority} (providers without one come last). The first
 * provider that supports an authentication and returns a result decides; an account status
 * exception ends the chain. Success and failure events are published for the login policies and
 * metrics.
 */
@Configuration
public class AuthenticationManagerConfig {

    @Bean
    @Primary
    public AuthenticationManager authenticationManager(List<AuthenticationProvider> providers,
                                                       ApplicationEventPublisher applicationEventPublisher) {
        List<AuthenticationProvider> byPriority = providers.stream()
                .sorted(Comparator.comparingInt(AuthenticationManagerConfig::priorityOf))
                .toList();
        ProviderManager providerManager = new ProviderManager(byPriority);
        DefaultAuthenticationEventPublisher eventPublisher = new DefaultAuthenticationEventPublisher(applicationEventPublisher);
        eventPublisher.setDefaultAuthenticationFailureEvent(AuthenticationFailureBadCredentialsEvent.class);
        providerManager.setAuthenticationEventPublisher(eventPublisher);
        return providerManager;
    }

    private static int priorityOf(AuthenticationProvider provider) {
        return Optional.ofNullable(OrderUtils.getPriority(AopUtils.getTargetClass(provider))).orElse(Integer.MAX_VALUE);
    }
}
