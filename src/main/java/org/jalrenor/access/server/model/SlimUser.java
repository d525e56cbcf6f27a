package org.jalrenor.access.server.model;

import org.jalrenor.access.model.Realm;

/**
 * A user read without its groups and custom data.
 */
public interface SlimUser {
    String getUsername();

    String getEmail();

    Realm getRealm();

    long getPasswordLastModified();
}
