/*
 * Declares the store of LDAP server settings: list, lookup, create, replace, upsert, reorder by a
 * list of keys, delete, and a connection test of a setting.
 */
package org.jalrenor.access.server.service.auth.ldap;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.jalrenor.access.server.model.authentication.LdapSetting;

/**
 * LDAP server settings, stored as ldap.setting.&lt;key&gt;, and their connection test.
 */
public interface LdapSettingService {

    /**
     * Group 1 takes everything after the prefix, dots included: with matches(), ldap.setting.a.b
     * gives a.b, while ldap.setting. alone does not match.
     */
    Pattern LDAP_CONF_KEY_MATCHER = Pattern.compile("ldap\\.setting\\.(.+)");

    List<LdapSetting> list();

    Optional<LdapSetting> get(String key);

    void create(LdapSetting ldapSetting);

    void replace(LdapSetting ldapSetting);

    void upsert(LdapSetting ldapSetting);

    void reorder(List<String> keys);

    void delete(String key);

    void testConnection(LdapSetting ldapSetting);
}
