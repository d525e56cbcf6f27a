/*
 * A single shared Principal, named anonymous, for requests with no login.
 */
package org.jalrenor.access.server.service.auth.model;

import java.security.Principal;

/**
 * No one is logged in.
 */
public final class AnonymousPrincipal implements Principal {

    /**
     * The only instance, since the constructor is private, so it can be compared by identity.
     */
    public static final AnonymousPrincipal ANONYMOUS_PRINCIPAL = new AnonymousPrincipal();

    private AnonymousPrincipal() {
    }

    @Override
    public String getName() {
        return "anonymous";
    }

    @Override
    public String toString() {
        return getName();
    }
}
