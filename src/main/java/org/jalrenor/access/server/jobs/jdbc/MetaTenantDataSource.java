/*
 * Wraps a tenant-aware data source. For each no-argument getConnection call it switches the
 * thread's tenant context to the meta tenant, so the delegate opens a meta-tenant connection. It
 * then puts the thread's earlier context back.
 */
package org.jalrenor.access.server.jobs.jdbc;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.springframework.jdbc.datasource.DelegatingDataSource;

/**
 * Gives connections to the meta-tenant's database, whatever tenant the calling thread works for (the tenant-aware
 * data source chooses the database by the thread's tenant).
 */
public class MetaTenantDataSource extends DelegatingDataSource {
    private final MultiTenantService multiTenantService;
    private final String metaTenantId;

    public MetaTenantDataSource(javax.sql.DataSource dataSource, MultiTenantService multiTenantService,
            String metaTenantId) {
        super(dataSource);
        this.multiTenantService = multiTenantService;
        this.metaTenantId = metaTenantId;
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Saved first so that the finally block can restore the caller's tenant, or clear the
        // context if there was none. Otherwise the caller's later queries would keep going to the
        // meta tenant.
        Optional<TenantContext> previous = multiTenantService.getOptionalTenantContext();
        multiTenantService.loadTenantContext(metaTenantId);
        try {
            return super.getConnection();
        } finally {
            previous.ifPresentOrElse(multiTenantService::setTenantContext, multiTenantService::clearTenantContext);
        }
    }
}
