/*
 * Holds the gRPC listener settings, a port and an enabled flag, in nullable fields where null
 * means unset. The getters combine the stored values with JVM system property lookups through
 * MappingUtils, while diff compares only the stored values. equals and hashCode use the effective
 * port but the raw enabled flag, and diff calls equals as a shortcut before it compares field by
 * field.
 */
package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import org.apache.commons.lang3.builder.DiffBuilder;
import org.apache.commons.lang3.builder.DiffResult;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.jalrenor.access.server.config.ConfigGrpc;
import org.jalrenor.access.server.config.mutable.MutableConfigGrpc;

public class ConfigGrpcImpl extends ConfigImplBase<ConfigGrpc> implements MutableConfigGrpc {
    private Integer port;
    private Boolean grpcEnabled;

    /**
     * The configured port, or 0 when unset, is passed as the fallback value of the
     * "jfrog.access.grpc.port" system property lookup.
     */
    public int getPort() {
        return MappingUtils.getSystemPropertyOrValue("jfrog.access.grpc.port", getConfigurationPort());
    }

    @Override
    public boolean isGrpcEnabled() {
        // Unlike getPort, a stored flag wins here, and the system property, with fallback false,
        // counts only when grpcEnabled is null. orElse still runs the lookup on every call.
        return Optional.ofNullable(grpcEnabled).orElse(MappingUtils.getSystemPropertyOrValue("jfrog.access.grpc.enabled", false));
    }

    private int getConfigurationPort() {
        return Optional.ofNullable(port).orElse(0);
    }

    public void setPort(Integer port) {
        this.port = MappingUtils.requirePositive(port, "grpc.port");
    }

    public void setGrpcEnabled(Boolean grpcEnabled) {
        this.grpcEnabled = grpcEnabled;
    }

    @Override
    public final DiffResult diff(ConfigGrpc other) {
        DiffBuilder db = new DiffBuilder(this, other, ToStringStyle.DEFAULT_STYLE);

        // fast check
        if (equals(other)) {
            // Returns an empty result. Because equals compares effective ports, a system property
            // that sets the port on both sides hides any difference in the configured ports.
            return db.build();
        }

        // Compare the configured values, ignoring system property overrides.
        if (!(other instanceof ConfigGrpcImpl)) {
            // Only ConfigGrpcImpl exposes the raw fields read below, so other ConfigGrpc
            // implementations are refused here.
            throw new IllegalArgumentException("Only ConfigGrpcImpl is comparable");
        }
        ConfigGrpcImpl configHttp = (ConfigGrpcImpl) other;

        db.append("port", getConfigurationPort(), configHttp.getConfigurationPort());
        db.append("grpcEnabled", grpcEnabled, configHttp.grpcEnabled);

        return db.build();
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ConfigGrpcImpl)) return false;
        final ConfigGrpcImpl other = (ConfigGrpcImpl) o;
        if (!other.canEqual((Object) this)) return false;
        if (this.getPort() != other.getPort()) return false;
        final Object this$grpcEnabled = this.grpcEnabled;
        final Object other$grpcEnabled = other.grpcEnabled;
        if (this$grpcEnabled == null ? other$grpcEnabled != null : !this$grpcEnabled.equals(other$grpcEnabled)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ConfigGrpcImpl;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getPort();
        final Object $grpcEnabled = this.grpcEnabled;
        result = result * PRIME + ($grpcEnabled == null ? 43 : $grpcEnabled.hashCode());
        return result;
    }

}
