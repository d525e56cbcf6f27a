package org.jalrenor.access.server.service.group;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.model.Realm;

/**
 * A group to create or replace: its name, description, whether new users join it, its realm (and
 * the realm's attributes, e.g. the LDAP group DN), custom data and external id.
 */
@Value
@Builder(builderClassName = "Builder", toBuilder = true)
public class GroupSpec {
    String name;
    String description;
    boolean autoJoin;
    Realm realm;
    String realmAttributes;
    Map<String, String> customData;
    String externalId;
}
