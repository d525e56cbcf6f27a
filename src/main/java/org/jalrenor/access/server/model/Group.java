/*
 * A read-only contract for a group that adds naming, realm details, timestamps, custom data and an
 * external id to SecurityEntity. Its name and custom data are declared never null.
 */
package org.jalrenor.access.server.model;

import jakarta.annotation.Nonnull;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.service.security.SecurityEntity;

/**
 * A group of users.
 */
public interface Group extends SecurityEntity {
    @Nonnull
    String getName();

    String getDescription();

    /**
     * New users join auto-join groups automatically.
     */
    boolean isAutoJoin();

    Realm getRealm();

    String getRealmAttributes();

    long getCreated();

    long getModified();

    @Nonnull
    CustomData getCustomData();

    String getExternalId();
}
