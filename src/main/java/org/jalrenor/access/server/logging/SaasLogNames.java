/*
 * Maps each kind of SaaS log to its log name string; the two entry builders below copy these names
 * into log_name.
 */
package org.jalrenor.access.server.logging;

import lombok.Getter;

@Getter
@SuppressWarnings("squid:S115")
public enum SaasLogNames {
    REQUEST_LOG("access-request.log"),
    REQUEST_OUT_LOG("access-request-out.log"),
    SERVICE_LOG("access-service.log"),
    SECURITY_AUDIT_LOG("access-security-audit.log"),
    ACCESS_AUDIT_LOG("access-audit.log");

    private final String logName;

    SaasLogNames(String logName) {
        this.logName = logName;
    }
}
