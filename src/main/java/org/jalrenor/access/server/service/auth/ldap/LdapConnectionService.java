/*
 * Runs a test bind against an LDAP server with the test username and password in a given setting,
 * and allows at most five such tests at once. Each call first rejects blank credentials. It then
 * tries to take a permit from a semaphore supplied through a tenant-aware lazy holder. It builds a
 * context source from the setting plus the global LDAP authentication configuration and
 * authenticates through an AccessBindAuthenticator. The SaaS flag is read once at construction and
 * passed to every authenticator.
 */
package org.jalrenor.access.server.service.auth.ldap;

import java.util.concurrent.Semaphore;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.exception.ResourceExhaustedException;
import org.jalrenor.access.server.model.authentication.LdapSetting;
import org.jalrenor.access.server.security.authentication.ldap.LdapUtils;
import org.jalrenor.access.server.service.cache.TenantAwareLazyObject;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class LdapConnectionService {

    /**
     * Permit count for the semaphore, so a sixth simultaneous test is refused instead of queued.
     */
    private static final int MAX_CONCURRENT_TESTS_ALLOWED = 5;
    private final boolean isSaas;
    private final InternalConfigurationServicePool configurationServicePool;
    private final TenantAwareLazyObject<Semaphore> semaphoreSupplier;

    public LdapConnectionService(InternalConfigurationServicePool internalConfigurationServicePool, MultiTenantService multiTenantService) {
        this.configurationServicePool = internalConfigurationServicePool;
        this.isSaas = internalConfigurationServicePool.getSystemConfiguration().getIsSaas();
        // The supplier only runs when the holder first needs a semaphore, so each one starts with
        // all five permits free.
        this.semaphoreSupplier = new TenantAwareLazyObject<>(() -> new Semaphore(MAX_CONCURRENT_TESTS_ALLOWED), multiTenantService);
    }

    public void testConnection(LdapSetting ldapSetting) {
        String username = ldapSetting.getTestUsername();
        String password = ldapSetting.getTestPassword();
        // Checked before any permit is taken, so requests with missing credentials never use up
        // test capacity.
        if (StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
            throw new BadCredentialsException("Bad credentials supplied; enter valid username/password");
        }
        // Limit the number of concurrent connection tests.
        boolean acquire = false;
        Semaphore semaphore = semaphoreSupplier.get();
        try {
            // tryAcquire does not block: if five tests are running, this returns false at once and
            // the caller gets ResourceExhaustedException.
            acquire = semaphore.tryAcquire();
            if (acquire) {
                AccessConfiguration accessConfiguration = configurationServicePool.getInternalConfigurationService().getConfiguration();
                LdapContextSource securityContext = LdapUtils.createSecurityContext(ldapSetting,
                        accessConfiguration.getSecurity().getAuthentication().getLdap());
                AccessBindAuthenticator authenticator = new AccessBindAuthenticator(securityContext, ldapSetting, isSaas);
                UsernamePasswordAuthenticationToken authenticationToken = new UsernamePasswordAuthenticationToken(username, password);
                // A failed bind surfaces as an exception from authenticate; the finally block
                // still returns the permit in that case.
                authenticator.authenticate(authenticationToken);
                log.debug("Successfully connected and authenticated the test user `{}`", username);
            } else {
                throw new ResourceExhaustedException(String.format("Too many concurrent connection tests. Max allowed: %d", MAX_CONCURRENT_TESTS_ALLOWED));
            }
        } finally {
            // Releasing without having acquired would add a permit and raise the limit above five.
            if (acquire) {
                semaphore.release();
            }
        }
    }
}
