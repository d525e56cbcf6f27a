/*
 * Logs an audit entry naming each secret read and the principal who read it.
 */
package org.jalrenor.access.server.service.secrets;

import java.net.URI;

import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VaultAuditor {

    private static final Logger log = LoggerFactory.getLogger(VaultAuditor.class);
    private final AuthenticationService authenticationService;

    @Autowired
    public VaultAuditor(AuthenticationService authenticationService) {

        this.authenticationService = authenticationService;
    }

    public void secretRead(URI secretUri) {
        // The principal is fetched on every call rather than at construction, so each entry names
        // whoever is logged in when the read is reported.
        log.info("[AUDIT] Secret {} read by {}", secretUri, authenticationService.getLoggedInPrincipal().getName());
    }
}
