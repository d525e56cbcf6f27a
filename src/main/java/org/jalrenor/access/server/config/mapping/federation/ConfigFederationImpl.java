/*
 * Holds the federation configuration as two sub-objects, one for inbound and one for outbound
 * settings. Each is created once with this instance and handed out by reference through its
 * getter, so callers change settings on the returned objects rather than replacing them. Equality
 * and hashing delegate to those two sub-objects.
 */
package org.jalrenor.access.server.config.mapping.federation;

import jakarta.annotation.Nonnull;

import java.util.Objects;

import org.jalrenor.access.server.config.immutable.federation.ConfigFederation;
import org.jalrenor.access.server.config.mutable.federation.MutableConfigFederation;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@GenerateDiffFunction
public class ConfigFederationImpl extends ConfigImplBase<ConfigFederation> implements MutableConfigFederation {

    static final String FIELD_NAME_PREFIX = "federation.";

    /**
     * Final and built eagerly, so the getter never returns null and every edit lands on this same
     * instance.
     */
    private final ConfigFederationInboundImpl inbound = new ConfigFederationInboundImpl();

    private final ConfigFederationOutboundImpl outbound = new ConfigFederationOutboundImpl();

    @Override
    @Nonnull
    public ConfigFederationInboundImpl getInbound() {
        return inbound;
    }

    @Override
    @Nonnull
    public ConfigFederationOutboundImpl getOutbound() {
        return outbound;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ConfigFederationImpl other)) {
            return false;
        }
        // Asking the other side as well keeps equals symmetric when a subclass overrides canEqual
        // to refuse plain instances.
        if (!other.canEqual(this)) {
            return false;
        }
        return Objects.equals(getInbound(), other.getInbound())
                && Objects.equals(getOutbound(), other.getOutbound());
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ConfigFederationImpl;
    }

    @Override
    public int hashCode() {
        final int prime = 59;
        int result = 1;
        Object inboundValue = getInbound();
        result = result * prime + (inboundValue == null ? 43 : inboundValue.hashCode());
        Object outboundValue = getOutbound();
        result = result * prime + (outboundValue == null ? 43 : outboundValue.hashCode());
        return result;
    }
}
