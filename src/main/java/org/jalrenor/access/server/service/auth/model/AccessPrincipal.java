package org.jalrenor.access.server.service.auth.model;

import com.google.common.collect.ImmutableCollection;

import java.security.Principal;

/**
 * A logged-in user or service: its name, its fully qualified name (a service id, or
 * "serviceId/users/name"), the scopes it acts with, and the user it acts for (when another service
 * forwarded the request).
 */
public interface AccessPrincipal extends Principal {

    String getFormattedName();

    ImmutableCollection<String> getEffectiveScopes();

    OriginUserInfo getOriginUserInfo();
}
