/*
 * Supplies the no-proxy path for STS calls by tightening the inherited HTTP builder, with
 * self-signed certificate trust off and host verification kept on; the proxy-aware handler
 * delegates here when no proxy is requested.
 */
package org.jalrenor.access.server.service.communication;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.home.InternalAccessHomeConfiguration;
import org.springframework.stereotype.Component;

/** Communication handler for AWS STS. */
@Slf4j
@Component
public class AwsStsDirectCommunicationHandler extends GenericRestCommunicationHandler {

    public AwsStsDirectCommunicationHandler(
            InternalAccessHomeConfiguration accessHomeConfiguration,
            DenyListCacheHolder cacheHolder) {
        super(accessHomeConfiguration, cacheHolder);
    }

    @Override
    protected AccessDenylistHttpBuilder getHttpBuilder() {
        return super.getHttpBuilder().trustSelfSignCert(false).noHostVerification(false);
    }
}
