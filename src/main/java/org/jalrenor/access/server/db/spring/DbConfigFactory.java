package org.jalrenor.access.server.db.spring;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.commons.multitenantinfra.sysconf.TenantAwareSysconfig;

import java.io.File;

import javax.sql.DataSource;

import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.common.FileUtils;
import org.jalrenor.storage.DataSourceFactory;
import org.jalrenor.storage.DbProperties;
import org.jalrenor.storage.JFrogDataSource;
import org.jalrenor.storage.multitenant.TenantAwareDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * This class is responsible for supplying the DataSource and DbProperties as
 * spring beans for the relevant sql autowired. When multi-tenant is enabled, it
 * creates the data sources through a {@link TenantAwareDataSource} that uses
 * {@link DataSourceFactory} for each tenant.
 *
 */
@Configuration
@EnableTransactionManagement
public class DbConfigFactory {

    private static final Logger log = LoggerFactory.getLogger(DbConfigFactory.class);

    private final ApplicationContext applicationContext;
    private final MultiTenantConfiguration multiTenantConfiguration;
    private final TenantContextService tenantContextService;
    private final TenantRegistryService tenantRegistryService;
    private JFrogDataSource jFrogDataSource;

    @Autowired
    public DbConfigFactory(ApplicationContext applicationContext, MultiTenantConfiguration multiTenantConfiguration,
            TenantContextService tenantContextService,
            TenantRegistryService tenantRegistryService) {
        this.applicationContext = applicationContext;
        this.multiTenantConfiguration = multiTenantConfiguration;
        this.tenantContextService = tenantContextService;
        this.tenantRegistryService = tenantRegistryService;
    }

    /**
     * Gets the actual data source used by the relevant sql services. When
     * multi-tenant is enabled a tenant-aware data source is returned, otherwise
     * the original data source.
     *
     * @return A JFrogDataSource
     */
    @Primary
    @Bean(name = "dataSource")
    public JFrogDataSource dataSource() {
        // DbProperties is fetched from the context on each call rather than injected.
        DbProperties dbProperties = applicationContext.getBean(DbProperties.class);
        TenantAwareSysconfig tenantAwareSysconfig = getTenantAwareSysconfig();
        // With multi-tenancy, each tenant's properties build their own data source through the
        // lambda. Otherwise one data source is built from the shared DbProperties.
        jFrogDataSource = multiTenantConfiguration.getEnabled()
                ? new TenantAwareDataSource(
                        tenantAwareSysconfig,
                        tenantContextService,
                        tenantRegistryService,
                        "access",
                        tenantAwareDbProperties -> new DataSourceFactory().createDataSource(tenantAwareDbProperties)
                )
                : new DataSourceFactory().createDataSource(dbProperties);
        return jFrogDataSource;
    }

    /**
     * Gets the db properties used by the relevant sql services, taken from the
     * Access home.
     *
     * @return a DbProperties instance
     */
    @Bean(name = "dbProperties")
    public DbProperties dbProperties() {
        InternalAccessHome internalAccessHome = applicationContext.getBean(InternalAccessHome.class);
        return internalAccessHome.getDbConfig();
    }

    // Deletes the secret file when Access has its own dedicated db.properties
    void handleSecretDbProps(File secretFile, ConfigurableEnvironment environment) {
        boolean shouldDeleteSecretDbProps = false;

        // Boolean.valueOf reads "true" in any letter case as true. A missing or different value
        // keeps the file.
        if (hasItsOwnDbProps(environment)) {
            log.info("Access has its own dedicated secret db.properties. attempting to delete secret file");
            shouldDeleteSecretDbProps = true;
        }

        if (shouldDeleteSecretDbProps) {
            FileUtils.handleSecretFileRemovalIfExist(secretFile);
        }
    }

    private boolean hasItsOwnDbProps(ConfigurableEnvironment environment) {
        return Boolean.valueOf(environment.getProperty("jfrog.access.bundled.use.own.db.properties"));
    }

    /**
     * Gets the data source used for unique IDs generation. When multi-tenant is
     * enabled a tenant-aware data source is returned.
     *
     * @param dbProperties
     *
     * @return a {@link JFrogDataSource} for unique IDs.
     */
    @Bean(name = "accessUniqueIdsDataSource")
    public JFrogDataSource createUniqueIdsDataSource(DbProperties dbProperties) {
        TenantAwareSysconfig tenantAwareSysconfig = getTenantAwareSysconfig();
        // Same pattern as dataSource(), but each data source comes from createUniqueIdsDataSource.
        // IdGeneratorServiceImpl selects this bean by its name.
        jFrogDataSource = multiTenantConfiguration.getEnabled()
                ? new TenantAwareDataSource(
                        tenantAwareSysconfig,
                        tenantContextService,
                        tenantRegistryService,
                        "access",
                        tenantAwareDbProperties
                                -> new DataSourceFactory().createUniqueIdsDataSource(tenantAwareDbProperties)
                )
                : new DataSourceFactory().createUniqueIdsDataSource(dbProperties);
        return jFrogDataSource;
    }

    @Bean(name="dataSourceTransactionManager")
    public DataSourceTransactionManager dataSourceTransactionManager(DataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }

    private TenantAwareSysconfig getTenantAwareSysconfig() {
        // A new sysconfig is built on every call, so each data source gets its own instance.
        return new TenantAwareSysconfig.Builder()
                .withTenantContextService(tenantContextService)
                .build();
    }

}
