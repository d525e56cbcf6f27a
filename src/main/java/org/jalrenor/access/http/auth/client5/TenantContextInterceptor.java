/*
 * Request interceptor for the Apache HttpClient 5 chain. In multi-tenant mode it copies the
 * current tenant id from MultiTenantService onto each outgoing request as a header; otherwise the
 * request passes unchanged.
 */
package org.jalrenor.access.http.auth.client5;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpRequestInterceptor;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.jalrenor.access.multitenant.MultiTenantService;

/**
 * In multi-tenant mode, tells the called service the tenant of the current context by the tenant id header.
 */
public class TenantContextInterceptor implements HttpRequestInterceptor {
    static final String TENANT_ID_HEADER = "X-JFrog-Tenant-Id";

    private final MultiTenantService multiTenantService;

    public TenantContextInterceptor(MultiTenantService multiTenantService) {
        this.multiTenantService = multiTenantService;
    }

    @Override
    public void process(HttpRequest request, EntityDetails entity, HttpContext context) {
        // The enabled check comes first, so getTenantId is only consulted in multi-tenant mode. A
        // null or blank id adds no header, and setHeader replaces any earlier value.
        if (multiTenantService.isEnabled()) {
            String tenantId = multiTenantService.getTenantId();
            if (StringUtils.isNotBlank(tenantId)) {
                request.setHeader(TENANT_ID_HEADER, tenantId);
            }
        }
    }
}
