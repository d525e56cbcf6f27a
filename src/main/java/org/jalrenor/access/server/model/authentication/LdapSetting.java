package org.jalrenor.access.server.model.authentication;

import lombok.Builder;
import lombok.ToString;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * An LDAP login provider. Providers are tried by order, then by creation time; the test
 * credentials are used only to test the connection.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
public class LdapSetting {
    String key;
    boolean enabled;
    String ldapUrl;
    String userDnPattern;
    LdapSearchPattern search;
    String emailAttribute;
    boolean autoCreateUser;
    boolean allowUserToAccessProfile;
    boolean ldapPoisoningProtection;
    boolean pagingSupportEnabled;
    int order;
    long created;
    String testUsername;
    @ToString.Exclude
    String testPassword;
}
