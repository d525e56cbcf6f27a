/*
 * Binds DenylistHttpBuilder to its own type so fluent calls return AccessDenylistHttpBuilder,
 * passing the system config and deny cache straight to the parent.
 */
package org.jalrenor.access.server.service.communication;

import com.google.common.cache.Cache;
import com.jalrenor.sysconf.SysConfig;

import org.jalrenor.client5.http.DenylistHttpBuilder;

public class AccessDenylistHttpBuilder extends DenylistHttpBuilder<AccessDenylistHttpBuilder> {

    public AccessDenylistHttpBuilder(SysConfig sysConfig, Cache<String, Boolean> denyCache) {
        super(sysConfig, denyCache);
    }

}
