// Stand-in for the telemetry (JFMelt) client: the tenant an event is reported for.
package com.jalrenor.jfmelt.client;

import org.slf4j.MDC;

@FunctionalInterface
public interface TenantIdProvider {
    String getTenantId();

    static TenantIdProvider fixed(String tenantId) {
        return () -> tenantId;
    }

    /**
     * The "tenantid" entry of the logging context of the emitting thread.
     */
    static TenantIdProvider fromMDC() {
        return () -> MDC.get("tenantid");
    }
}
