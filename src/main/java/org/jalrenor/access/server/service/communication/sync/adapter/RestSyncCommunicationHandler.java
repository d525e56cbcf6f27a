/*
 * Builds retryable REST calls that push a sync change to another server, reusing the parent REST
 * handler's request machinery. Each call POSTs the change, serialized to JSON as UTF-8, to the
 * system sync endpoint under the target server's base URL. Its socket timeout comes from the
 * cluster sync configuration. The scope and audience overrides supply the values the parent class
 * asks for. The container calls the shutdown hook to close the parent's connections.
 */
package org.jalrenor.access.server.service.communication.sync.adapter;

import javax.annotation.PreDestroy;

import org.apache.commons.io.Charsets;
import org.apache.http.entity.ContentType;
import org.jalrenor.access.client.http.RestRequest;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.server.model.Server;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.communication.RestCommunicationHandler;
import org.jalrenor.access.server.service.communication.RestResponse;
import org.jalrenor.access.server.service.communication.sync.SyncCommunicationHandler;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.app.sync.SyncChange;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.common.Retryable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("rest-sync-handler")
public class RestSyncCommunicationHandler extends RestCommunicationHandler implements SyncCommunicationHandler<SyncChange, RestResponse> {
    private static final Logger log = LoggerFactory.getLogger(RestSyncCommunicationHandler.class);

    @Autowired
    public RestSyncCommunicationHandler(InternalTokenService internalTokenService, InternalAccessHome internalAccessHome,
                                         AuthenticationService authenticationService, AccessInternalConfigurationService configurationService) {
        super(internalTokenService, internalAccessHome, authenticationService, configurationService);
    }

    /**
     * Spring runs this once when the bean is destroyed, handing cleanup to the parent's
     * closeConnections.
     */
    @PreDestroy
    public void preDestory() {
        closeConnections();
    }

    @Override
    protected String getScope() {
        return "internal-sync";
    }

    @Override
    protected String getAudience() {
        // The audience is this server's own formatted id, not the target's, so every request from
        // this node carries the same audience.
        return internalAccessHome.getAccessServerId().getFormattedName();
    }

    @Override
    public Retryable<RestResponse> getRetryableFunc(SyncChange data, Server server) {
        // The timeout is read from the configuration on each getRetryableFunc call, so a changed
        // sync timeout applies to functions built afterwards.
        RestRequest request = RestRequest.post("/api/v1/system/sync")
                .socketTimeout(configurationService.getConfiguration().getCluster().getSync().getSocketTimeoutMillis())
                .body(JsonUtils.getInstance().valueToString(data), Charsets.UTF_8)
                .contentType(ContentType.APPLICATION_JSON.getMimeType())
                .build();
        // Pairs the built request with the target server's base URL through the parent's helper;
        // the server only picks the destination, not the payload.
        return getCallRestOnServerFunction(request, server.getBaseUrl());
    }
}
