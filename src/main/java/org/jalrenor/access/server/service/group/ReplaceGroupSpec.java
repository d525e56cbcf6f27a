package org.jalrenor.access.server.service.group;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.model.Realm;

/**
 * A group to replace together with the users to add to it and remove from it.
 */
@Value
@Builder(builderClassName = "Builder", toBuilder = true)
public class ReplaceGroupSpec {
    String name;
    String description;
    boolean autoJoin;
    Realm realm;
    String realmAttributes;
    Map<String, String> customData;
    String externalId;
    List<String> usersToAdd;
    List<String> usersToRemove;
}
