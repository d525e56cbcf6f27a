package org.jalrenor.access.server.service.scim.models;

import java.util.Set;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * A SCIM user: its id (the user name), user name, whether it is active, e-mails and groups.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
public class ScimUserCreateModel {
    String id;
    String userName;
    Boolean active;
    Set<ScimUserEmail> emails;
    Set<ScimUserGroup> groups;

    @Value
    @Builder
    @Jacksonized
    public static class ScimUserEmail {
        String value;
        Boolean primary;
    }

    @Value
    @Builder
    @Jacksonized
    public static class ScimUserGroup {
        String value;
    }
}
