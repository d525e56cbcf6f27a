/*
 * An HTTP request interceptor that adds a tenant id header to outgoing requests. In multi-tenant
 * mode the id comes from MultiTenantService. Otherwise it is the SaaS technical server name from
 * the system configuration.
 */
package org.jalrenor.access.server.service.communication;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpRequestInterceptor;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;

@Slf4j
public class ServerNameTenantContextInterceptor implements HttpRequestInterceptor {
    private final InternalConfigurationServicePool configurationService;
    private final MultiTenantService multiTenantService;

    public ServerNameTenantContextInterceptor(InternalConfigurationServicePool configurationService, MultiTenantService multiTenantService) {
        this.configurationService = configurationService;
        this.multiTenantService = multiTenantService;
    }

    @Override
    public void process(HttpRequest httpRequest, EntityDetails entityDetails, HttpContext httpContext) throws HttpException, IOException {
        final String tenantId = resolveTenantId();
        log.debug("Resolved tenant id '{}'", tenantId);
        // When no server name is configured, the id resolves to an empty string, which isNotBlank
        // rejects, so the request goes out without the header. A blank tenant id from
        // MultiTenantService is skipped in the same way.
        if (StringUtils.isNotBlank(tenantId)) {
            httpRequest.setHeader("X-JFrog-Tenant-Id", tenantId);
        }
    }

    private String resolveTenantId() {
        if (multiTenantService.isEnabled()) {
            log.debug("Resolving tenant ID for multi-tenant environment.");
            return multiTenantService.getTenantId();
        }
        return configurationService.getSystemConfiguration().getSaasTechnicalServerName().orElse("");
    }
}
