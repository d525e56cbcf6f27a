/*
 * Holds the HTTP listener settings, a port and a TLS flag, in nullable fields that default to 8340
 * and true. Each getter passes its resolved configured value as the fallback of a JVM system
 * property lookup. So equals and hashCode see effective values, while diff compares configured
 * values with the defaults filled in.
 */
package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import org.apache.commons.lang3.builder.DiffBuilder;
import org.apache.commons.lang3.builder.DiffResult;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.jalrenor.access.server.config.ConfigHttp;
import org.jalrenor.access.server.config.mutable.MutableConfigHttp;

public class ConfigHttpImpl extends ConfigImplBase<ConfigHttp> implements MutableConfigHttp {
    private Integer port;
    private Boolean tlsEnabled;

    @Override
    public int getPort() {
        return MappingUtils.getSystemPropertyOrValue("jfrog.access.http.port", getConfigurationPort());
    }

    @Override
    public boolean getTlsEnabled() {
        return MappingUtils.getSystemPropertyOrValue("jfrog.access.http.tls.enabled", getConfigurationTlsEnabled());
    }

    public void setPort(Integer port) {
        // Stored only after MappingUtils.requirePositive accepts it; the string argument is the
        // config key "http.port".
        this.port = MappingUtils.requirePositive(port, "http.port");
    }

    public void setTlsEnabled(Boolean tlsEnabled) {
        this.tlsEnabled = tlsEnabled;
    }

    private boolean getConfigurationTlsEnabled() {
        return Optional.ofNullable(tlsEnabled).orElse(true);
    }

    private int getConfigurationPort() {
        return Optional.ofNullable(port).orElse(8340);
    }

    @Override
    public final DiffResult diff(ConfigHttp other) {
        DiffBuilder db = new DiffBuilder(this, other, ToStringStyle.DEFAULT_STYLE);

        // fast check
        if (equals(other)) {
            // equals compares effective values, so system properties set on both sides hide any
            // configured difference and this result is empty.
            return db.build();
        }

        // Compare the configured values, ignoring system property overrides.
        if (!(other instanceof ConfigHttpImpl)) {
            throw new IllegalArgumentException("Only ConfigHttpImpl is comparable");
        }
        ConfigHttpImpl configHttp = (ConfigHttpImpl) other;

        // Defaults are resolved before the comparison, so an unset flag and an explicit true show
        // no difference. The same holds for an unset port and an explicit 8340.
        db.append("tlsEnabled", getConfigurationTlsEnabled(), configHttp.getConfigurationTlsEnabled());
        db.append("port", getConfigurationPort(), configHttp.getConfigurationPort());

        return db.build();
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ConfigHttpImpl)) return false;
        final ConfigHttpImpl other = (ConfigHttpImpl) o;
        if (!other.canEqual((Object) this)) return false;
        if (this.getPort() != other.getPort()) return false;
        if (this.getTlsEnabled() != other.getTlsEnabled()) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ConfigHttpImpl;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getPort();
        // 79 and 97 encode true and false, so the flag changes the hash in step with equals.
        result = result * PRIME + (this.getTlsEnabled() ? 79 : 97);
        return result;
    }
}
