package org.jalrenor.access.server.model;

import java.util.Date;

import lombok.Builder;
import lombok.Value;

/**
 * An identity token of a user as shown in the profile; expiry is null when it does not expire.
 */
@Value
@Builder
public class UserIdentityToken {
    String tokenId;
    String description;
    Date issuedAt;
    Date expiry;
}
