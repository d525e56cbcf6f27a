/*
 * Holds the current principal per thread, defaulting to the anonymous principal until set is
 * called on that thread.
 */
package org.jalrenor.access.server.service.auth;

import java.security.Principal;

import org.jalrenor.access.server.service.auth.model.AnonymousPrincipal;
import org.springframework.stereotype.Service;

@Service
public class PrincipalHolder {

    private final ThreadLocal<Principal> principal = ThreadLocal.withInitial(() -> AnonymousPrincipal.ANONYMOUS_PRINCIPAL);

    public Principal get() {
        return principal.get();
    }

    public void set(Principal principal) {
        this.principal.set(principal);
    }

    /**
     * Removing the value makes the next get return the anonymous default again, which keeps a
     * pooled thread from passing one request's principal to the next.
     */
    public void unload() {
        principal.remove();
    }
}
