package org.jalrenor.access.server.service.cas;

import com.jalrenor.sysconf.SysConfig;

import org.jalrenor.access.server.service.SystemConfigCondition;

/**
 * Outer gate shared by everything CAS-Outbox-related: the publisher, schema
 * initializer, and all outbox plumbing beans. Activated whenever
 * {@code access.cas.enabled=true}.
 */
public class CasOutboxCondition extends SystemConfigCondition {

    @Override
    public boolean matches(SysConfig config) {
        // A missing key counts as false, so the CAS outbox beans stay off unless explicitly
        // enabled.
        return config.getBoolean("access.cas.enabled", false);
    }
}
