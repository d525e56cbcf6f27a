/*
 * Builds the Spring beans that make the access service tenant-aware: a multi-tenant configuration
 * read from system configuration under the name "access", a tenant registry that requires a set of
 * mandatory keys, a tenant context service, a task wrapper bound to that context, and a migration
 * utility. The configuration, registry and context beans are shared inputs. Spring injects them
 * into the registry and migration beans, so those beans are created only after the beans they take
 * as parameters.
 */
package org.jalrenor.access.initializer;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfigurationImpl;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.commons.multitenantinfra.utils.TenantTaskWrapper;

import java.util.HashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantServiceImpl;
import org.jalrenor.access.server.db.spring.AccessFlywayConfiguration;
import org.jalrenor.access.server.exception.TenantRegistryNotReadyException;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.storage.DbProperties;
import org.jalrenor.storage.JFrogDataSource;
import org.jalrenor.storage.util.migration.MigrationUtil;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Bean factory for spring boot initializer that needed to be multitenant according to configuration
 */
@Slf4j
@Configuration
public class TenantContextBeanFactory {

    @Bean
    public TenantRegistryService getTenantRegistryService(MultiTenantConfiguration multiTenantConfiguration, AccessHome accessHome) {
        // A registry failure during construction is rethrown as TenantRegistryNotReadyException
        // with the original as its cause, so startup fails with that type instead of the
        // registry's own exception.
        try {
            return new TenantRegistryService(multiTenantConfiguration, "access",
                    getAccessMandatoryKeys(accessHome));
        } catch (TenantRegistryException e) {
            throw new TenantRegistryNotReadyException("Tenant registry is not ready", e);
        }
    }

    private Set<String> getAccessMandatoryKeys(AccessHome accessHome) {
        // The base key set comes from a static method. When the patch flag is on, the set is
        // copied into a new HashSet before the key is added, so the base set is never modified.
        // For example, if the flag is absent or false, the base set itself is returned; if it is
        // true, a copy with one extra key is returned.
        Set<String> mandatoryKeys = MultiTenantServiceImpl.getAccessDatabaseMandatoryKeys();
        if (accessHome.getSysConf().getBoolean("access.accessConfigPatchYamlEnabled", false)) {
            mandatoryKeys = new HashSet<>(mandatoryKeys);
            mandatoryKeys.add("access.accessConfigPatchYaml");
        }
        return mandatoryKeys;
    }

    @Bean
    public TenantContextService getTenantContextService() {
        return new TenantContextService();
    }

    @Bean
    public MultiTenantConfiguration getMultiTenantConfiguration(AccessHome accessHome) {
        return new MultiTenantConfigurationImpl(accessHome.getSysConf(), "access");
    }

    @Bean
    public MigrationUtil getMigrationUtil(DbProperties dbProperties,
                                          @Qualifier("dataSource") JFrogDataSource dataSource,
                                          AccessFlywayConfiguration accessFlywayConfiguration,
                                          MultiTenantConfiguration multiTenantConfiguration,
                                          TenantContextService tenantContextService,
                                          TenantRegistryService tenantRegistryService) {
        // Flyway creation is passed as a method reference, so a Flyway instance is built only when
        // MigrationUtil invokes it. The qualifier selects the JFrogDataSource bean named
        // dataSource.
        return new MigrationUtil(multiTenantConfiguration, tenantRegistryService, tenantContextService,
                accessFlywayConfiguration::createFlyway, "access", dataSource, dbProperties.getDbType());
    }

    @Bean
    public TenantTaskWrapper tenantTaskWrapper(TenantContextService tenantContextService) {
        return new TenantTaskWrapper(tenantContextService);
    }

}
