package org.jalrenor.access.server.service.cas;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.HttpHeaders;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.multitenant.TenantContextProvider;
import org.jalrenor.access.server.service.configuration.CasConfig;
import org.jalrenor.access.server.service.configuration.SystemConfiguration;
import org.jalrenor.access.server.service.system.SystemService;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.client5.http.HttpBuilder;
import org.jalrenor.client5.http.ServiceHttpBuilder;
import org.slf4j.MDC;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration for the CAS bus HTTP client and its dependencies.
 *
 * <p>All beans are conditional on {@link CasCondition} so that nothing is
 * instantiated when CAS is disabled.
 */
@Configuration
@Conditional(CasCondition.class)
@Slf4j
public class CasBeanConfig {

    static final String SERVICE_NAME = "access";

    /**
     * Provides JWT tokens for jfbus auth, delegating to Access's own InternalTokenService.
     */
    @Bean
    CasTokenProvider casTokenProvider(InternalTokenService tokenService, SystemService systemService,
                                      MultiTenantService multiTenantService) {
        return new CasTokenProvider(tokenService, systemService, multiTenantService);
    }

    /**
     * Resolves the tenant ID for every JFBUS request.
     * <ul>
     *   <li><b>MT mode</b> — {@code getTenantId()} reads the thread-local tenant context.
     *   <li><b>ST mode</b> — returns the configured {@code saasTechnicalServerName} from the system configuration.
     * </ul>
     */
    @Bean
    TenantContextProvider casTenantProvider(MultiTenantService multiTenantService,
                                            SystemConfiguration systemConfiguration) {
        // The mode is chosen once, when the bean is created. Changing multi-tenancy later does not
        // switch the provider.
        if (multiTenantService.isEnabled()) {
            log.info("CAS MT mode: JFBUS tenant from thread-local context");
            return new TenantContextProvider() {
                // isEnabled reports true in both modes, including ST.
                public boolean isEnabled() {
                    return true;
                }

                @Override
                public String getTenantId() {
                    // The tenant is read on every call, so it follows whatever tenant context the
                    // calling thread holds at request time.
                    return multiTenantService.getTenantId();
                }
            };
        }

        // ST mode: resolve the real tenant id from saasTechnicalServerName.
        // Fail fast if it is missing rather than publish to JFBUS without a real tenant id.
        String stTenantId = systemConfiguration.getSaasTechnicalServerName()
                .filter(StringUtils::isNotBlank)
                .orElseThrow(() -> new IllegalStateException(
                        "CAS is enabled (access.cas.enabled=true) but 'saasTechnicalServerName' is not configured. "
                                + "Refusing to start: publishing to JFBUS without a real tenant id would route CAS user events "
                                + "to the wrong tenant. Either set saasTechnicalServerName or disable CAS."));
        // The ST tenant id is fixed here at bean creation. Because the lookup above throws when it
        // is missing, the application context fails to start instead of running without a tenant.
        log.info("CAS ST mode: JFBUS tenant resolved to '{}' — topics will be created as (access, {}, mb_cas_user)",
                stTenantId, stTenantId);
        return new TenantContextProvider() {
            public boolean isEnabled() {
                return true;
            }

            @Override
            public String getTenantId() {
                return stTenantId;
            }
        };
    }

    /**
     * Build an Apache HttpClient5 for the CAS JFBUS poller with JWT auth, tenant and trace headers.
     */
    static CloseableHttpClient buildCasHttpClient(CasTokenProvider tokenProvider,
                                                  TenantContextProvider casTenantProvider,
                                                  SystemConfiguration systemConfiguration) {
        // Timeouts are read once, when the client is built. Later configuration changes do not
        // affect an existing client.
        CasConfig casConfig = systemConfiguration.getCasConfig();
        HttpBuilder httpBuilder = new ServiceHttpBuilder("jfbus")
                .connectionTimeout(casConfig.getConnectionTimeoutMs())
                .socketTimeout(casConfig.getSocketTimeoutMs())
                .responseTimeout(casConfig.getResponseTimeoutMs());
        httpBuilder.addRequestInterceptor((request, entity, context) -> {
            try {
                // A token is fetched for every request. Runtime failures are wrapped in
                // IOException so they surface as request I/O errors instead of escaping unchecked.
                request.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + tokenProvider.getToken());
            } catch (RuntimeException e) {
                throw new IOException("Failed to obtain JFBUS auth token", e);
            }
        });
        httpBuilder.addRequestInterceptor((request, entity, context) -> {
            try {
                String tenantId = casTenantProvider.getTenantId();
                // A blank tenant id only drops the header; the request is still sent.
                if (StringUtils.isNotBlank(tenantId)) {
                    request.setHeader("X-JFrog-Tenant-Id", tenantId);
                }
            } catch (RuntimeException e) {
                throw new IOException("Failed to resolve tenant for JFBUS request", e);
            }
        });
        httpBuilder.addRequestInterceptor((request, entity, context) -> {
            // MDC is thread-local, so the trace id is forwarded only when the request runs on the
            // thread that set it.
            String traceId = MDC.get("uber-trace-id");
            if (StringUtils.isNotBlank(traceId)) {
                request.setHeader("uber-trace-id", traceId);
            }
        });
        return httpBuilder.build();
    }

    @Bean
    CasScimUserMapper casScimUserMapper() {
        return new CasScimUserMapper();
    }

}
