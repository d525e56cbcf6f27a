/*
 * Holds the host and port of an outgoing proxy as nullable values with no defaults or checks.
 * Setters overwrite them and getters return them unchanged.
 */
package org.jalrenor.access.server.config.mapping;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.ConfigProxy;
import org.jalrenor.access.server.config.mutable.MutableConfigProxy;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

/**
 * Outgoing HTTP proxy. Unset host means no proxy.
 */
@GenerateDiffFunction
@EqualsAndHashCode(callSuper = false)
public class ConfigProxyImpl extends ConfigImplBase<ConfigProxy> implements MutableConfigProxy {
    private String host;
    private Integer port;

    @Override
    public String getHost() {
        return host;
    }

    /**
     * Integer wrapper, so an unset port reads as null, not zero.
     */
    @Override
    public Integer getPort() {
        return port;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(Integer port) {
        this.port = port;
    }
}
