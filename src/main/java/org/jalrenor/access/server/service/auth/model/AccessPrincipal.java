package org.jalrenor.access.server.service.auth.model;

import java.security.Principal;
import java.util.Collection;

/**
 * A logged-in user or service: its name, its fully qualified name (a service id, or
 * "serviceId/users/name"), the scopes it acts with, and the user it acts for (when another service
 * forwarded the request).
 */
public interface AccessPrincipal extends Principal {

    String getFormattedName();

    Collection<String> getEffectiveScopes();

    OriginUserInfo getOriginUserInfo();
}
