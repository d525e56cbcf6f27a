/*
 * Supplies users for federation in batches, paged by username, and runs every change through a
 * chain of user adapters. getBatch uses the cursor user's username as the marker for a
 * username-sorted query. adapt first applies the base class adaptation, then feeds the resulting
 * user through each adapter in turn. It returns a copy of the change that carries the adapted
 * user.
 */
package org.jalrenor.access.server.service.communication.federation.provider;

import java.util.Collections;
import java.util.List;

import org.jalrenor.access.model.UserSort;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserImpl;
import org.jalrenor.access.server.model.mapping.adapt.UserAdapter;
import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.db.UserStorageService;
import org.jalrenor.access.server.service.user.FindAllUsersFilter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserFederationProvider extends FederationEntityProviderBase<User> {

    private final UserStorageService userStorageService;
    private final List<UserAdapter> adapters;

    @Autowired
    public UserFederationProvider(UserStorageService userStorageService, List<UserAdapter> adapters) {
        super(UserImpl.class);
        this.userStorageService = userStorageService;
        // A null adapter list becomes an empty one, so adapt can loop without a null check and
        // then returns the user unchanged.
        this.adapters = adapters != null ? adapters : Collections.emptyList();
    }

    @Override
    public FederationEntityType getType() {
        return FederationEntityType.users;
    }

    @Override
    protected List<User> getBatch(User cursor, Long limit) {
        // Because the query sorts by username, the cursor's username is the marker; the first call
        // starts from an empty string, not null as for tokens.
        String marker = cursor == null ? "" : cursor.getUsername();
        // A filter built with no criteria set, so the only narrowing passed to the query is the
        // marker and the limit.
        FindAllUsersFilter filter = FindAllUsersFilter.builder().build();
        return userStorageService.findUsers(UserSort.USERNAME, false, filter, marker, limit);
    }

    @Override
    public FederationChange adapt(FederationChange federationChange) {
        // The base adaptation runs first, and its data is cast to User, so the base result must
        // still hold a user.
        FederationChange currentFedChange = super.adapt(federationChange);
        User user = (User) currentFedChange.getData();
        // Adapters run in list order, each one receiving the previous one's output, so their order
        // can change the final user.
        for (UserAdapter adapter : adapters) {
            user = adapter.apply(user);
        }
        // toBuilder copies every other field of the base result and replaces only the data with
        // the adapted user.
        return currentFedChange.toBuilder().data(user).build();
    }
}
