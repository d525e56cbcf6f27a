package org.jalrenor.access.server.service.token;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The token an OIDC identity mapping issues. The username and groups may be taken from claims of
 * the OIDC token by patterns (plain or complex); a self-revocable token may delete itself.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class OIDCTokenRequestEntityModel extends TokenRequestEntityModel {
    private String usernamePattern;
    private Boolean complexUsernamePattern;
    private String groupsPattern;
    private Boolean complexGroupsPattern;
    private boolean selfRevocable;
}
