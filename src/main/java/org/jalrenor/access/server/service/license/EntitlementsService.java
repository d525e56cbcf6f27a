package org.jalrenor.access.server.service.license;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.jfconnect.client.EntitlementsClient;
import org.jalrenor.jfconnect.client.JFConnectClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class EntitlementsService {
    public static final String SCIM_ENTITLEMENT_NAME = "scim";
    public static final String VAULT_ENTITLEMENT_NAME = "vault_integration";
    public static final String FEDERATION_ENTITLEMENT_NAME = "access_federation";
    public static final String PROJECT_READ_ENTITLEMENT_NAME = "projects_read";
    public static final String PROJECT_CREATE_ENTITLEMENT_NAME = "projects_create";
    private final JFConnectClient jfConnectClient;
    /**
     * Volatile, so a flag set by init on one thread is seen by isEntitled on other threads.
     */
    private volatile boolean isInitialized;

    /**
     * The client bean is optional and may be null. In that case init does nothing and isEntitled
     * always returns null.
     */
    public EntitlementsService(@Autowired(required = false) JFConnectClient jfConnectClient) {
        this.jfConnectClient = jfConnectClient;
    }

    /**
     * isEntitled returns null until this has been called with a client present.
     */
    public void init() {
        if (jfConnectClient == null) {
            return;
        }
        jfConnectClient.init();
        isInitialized = true;
    }

    /**
     * @return null if undetermined, true if entitled and false if not entitled
     */
    public Boolean isEntitled(String entitlementName) {
        if (jfConnectClient == null) {
            // no client - run in ENTITLED mode - so return null
            return null;
        }

        if (!isInitialized) {
            // no guarantee that init was called so return null run in ENTITLED mode
            return null;
        }

        EntitlementsClient entitlementsClient = jfConnectClient.entitlements();
        if (!entitlementsClient.getEnforcementOn().isEnforcementOn()) {
            // no enforcement on go to ENTITLED state
            return null;
        }

        // The result is a boxed Boolean. Callers must treat null as undetermined, not as false.
        return entitlementsClient.isEntitled(entitlementName);
    }
}
