/*
 * Subclass of CollectConfiguration whose only constructor passes the enabled flag straight to the
 * superclass.
 */
package org.jalrenor.access.server.service.support.config;

import org.jalrenor.support.common.CollectConfiguration;

public class AccessConfigConfiguration extends CollectConfiguration {

    public AccessConfigConfiguration(boolean enabled) {
        super(enabled);
    }
}
