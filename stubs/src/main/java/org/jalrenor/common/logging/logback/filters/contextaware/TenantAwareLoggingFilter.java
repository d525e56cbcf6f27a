/* Stand-in for the maker's common library: Logback filter applying the current tenant's log level from its system configuration. */
package org.jalrenor.common.logging.logback.filters.contextaware;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.turbo.TurboFilter;
import ch.qos.logback.core.spi.FilterReply;

import com.jalrenor.commons.multitenantinfra.sysconf.TenantAwareSysconfig;

import java.util.Optional;

import org.slf4j.Marker;

/**
 * The level is read from the tenant's "&lt;service&gt;.logging.level" key, else "shared.logging.level".
 * With a level set, events at or above it are accepted and others denied; without one, or when the
 * lookup fails, the normal logger levels decide.
 */
public class TenantAwareLoggingFilter extends TurboFilter {

    private static final ThreadLocal<Boolean> LOOKING_UP = ThreadLocal.withInitial(() -> false);

    private final TenantAwareSysconfig sysconfig;
    private final String serviceName;

    public TenantAwareLoggingFilter(TenantAwareSysconfig sysconfig, String serviceName) {
        this.sysconfig = sysconfig;
        this.serviceName = serviceName;
    }

    @Override
    public FilterReply decide(Marker marker, Logger logger, Level level, String format, Object[] params, Throwable t) {
        if (level == null || LOOKING_UP.get()) {
            return FilterReply.NEUTRAL;
        }
        LOOKING_UP.set(true);
        try {
            Optional<String> tenantLevel = sysconfig.get(serviceName + ".logging.level")
                    .or(() -> sysconfig.get("shared.logging.level"));
            return tenantLevel
                    .map(value -> level.isGreaterOrEqual(Level.toLevel(value, Level.INFO)) ? FilterReply.ACCEPT : FilterReply.DENY)
                    .orElse(FilterReply.NEUTRAL);
        } catch (RuntimeException e) {
            return FilterReply.NEUTRAL;
        } finally {
            LOOKING_UP.set(false);
        }
    }
}
