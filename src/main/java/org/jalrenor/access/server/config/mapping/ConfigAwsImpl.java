package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import lombok.Generated;

import org.jalrenor.access.server.config.immutable.ConfigAws;
import org.jalrenor.access.server.config.mutable.MutableConfigAws;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@GenerateDiffFunction
public class ConfigAwsImpl extends ConfigImplBase<ConfigAws> implements MutableConfigAws {
    private Integer readTimeoutMillis;
    private Integer connectTimeoutMillis;
    private Integer numberOfRetries;
    private Boolean useProxy;

    @Override
    public int getConnectTimeoutMillis_2() {
        return Optional.ofNullable(connectTimeoutMillis).orElse(10_000);
    }

    @Override
    public int getReadTimeoutMillis_2() {
        return Optional.ofNullable(readTimeoutMillis).orElse(10_000);
    }

    @Override
    public int getNumberOfRetries() {
        return Optional.ofNullable(numberOfRetries).orElse(3);
    }

    public void setConnectTimeoutMillis(Integer connectTimeoutMillis) {
        this.connectTimeoutMillis = ConfigArgUtils.requirePositive(connectTimeoutMillis, "security.aws.connect-timeout-millis");
    }

    public void setReadTimeoutMillis(Integer socketTimeoutMillis) {
        this.readTimeoutMillis = ConfigArgUtils.requirePositive(socketTimeoutMillis, "security.aws.read-timeout-millis");
    }

    public void setNumberOfRetries(Integer numberOfRetries) {
        this.numberOfRetries = ConfigArgUtils.requirePositive(numberOfRetries, "security.aws.number-of-retries");
    }

    public void setUseProxy(Boolean useProxy) {
        this.useProxy = useProxy;
    }

    @Override
    public boolean getUseProxy() {
        return Optional.ofNullable(useProxy).orElse(false);
    }

    @Override
    @Generated
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ConfigAwsImpl other)) {
            return false;
        }
        if (!other.canEqual(this)) {
            return false;
        }
        if (getReadTimeoutMillis_2() != other.getReadTimeoutMillis_2()) {
            return false;
        }
        if (getConnectTimeoutMillis_2() != other.getConnectTimeoutMillis_2()) {
            return false;
        }
        if (getNumberOfRetries() != other.getNumberOfRetries()) {
            return false;
        }
        if (getUseProxy() != other.getUseProxy()) {
            return false;
        }
        return true;
    }

    @Generated
    protected boolean canEqual(final Object other) {
        return other instanceof ConfigAwsImpl;
    }

    @Override
    @Generated
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + getReadTimeoutMillis_2();
        result = result * PRIME + getConnectTimeoutMillis_2();
        result = result * PRIME + getNumberOfRetries();
        result = result * PRIME + (getUseProxy() ? 79 : 97);
        return result;
    }
}
