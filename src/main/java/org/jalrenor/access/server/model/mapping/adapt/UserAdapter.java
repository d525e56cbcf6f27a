/*
 * Base for federation change adapters that act on User objects; it fixes their federation entity
 * type to users and leaves apply to subclasses.
 */
package org.jalrenor.access.server.model.mapping.adapt;

import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.communication.federation.FederationChangeAdapter;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;

public abstract class UserAdapter implements FederationChangeAdapter<User> {
    @Override
    public FederationEntityType getFederationType() {
        return FederationEntityType.users;
    }
}
