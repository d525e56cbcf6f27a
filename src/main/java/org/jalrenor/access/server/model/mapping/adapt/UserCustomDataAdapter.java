/*
 * Acts as a users federation change adapter that returns a copy of a user whose custom data drops
 * every entry reporting itself cluster-local.
 */
package org.jalrenor.access.server.model.mapping.adapt;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.CustomDataImpl;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserImpl;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class UserCustomDataAdapter extends UserAdapter {

    @Override
    public User apply(User u) {
        // Filters the custom data's map view, rebuilds custom data from the remaining entries,
        // then rebuilds the user around it; for example, entries {a: shared, b: cluster-local}
        // yield a user carrying only a.
        return Optional.of(u.getCustomData())
                .map(cd -> cd.toMap().entrySet().stream().filter(entry -> !entry.getValue().isClusterLocal())
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)))
                .map(sharedData -> CustomDataImpl.buildFromCustomDatum(sharedData).build())
                .map(modifiedCustomData -> UserImpl.buildFrom(u).customData(modifiedCustomData).build())
                // no need to worry about the copy, since it is immutable
                .orElse((UserImpl) u);
    }

}
