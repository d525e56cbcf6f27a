/*
 * Holds one LDAP group-mapping entry from bootstrap configuration and turns it into an
 * LdapGroupsSetting, resolving the textual strategy into an LdapGroupPopulatorStrategies value.
 * The group name is not a field; the caller passes it to toGroupSetting, so the same model can
 * yield settings under different names.
 */
package org.jalrenor.access.server.bootstrap.model;

import java.beans.ConstructorProperties;

import lombok.Value;

import org.jalrenor.access.server.model.authentication.LdapGroupPopulatorStrategies;
import org.jalrenor.access.server.model.authentication.LdapGroupsSetting;

@Value
public class LdapGroupConfigurationModel
{
    String descriptionAttribute;
    String enabledLdap;
    String filter;
    String groupBaseDn;
    String groupMemberAttribute;
    String groupNameAttribute;
    String strategy;
    Boolean subTree;

    /**
     * The enabledLdap string becomes ldapSettingKey, and the other fields copy over unchanged.
     */
    public LdapGroupsSetting toGroupSetting(String groupName)
    {
        // Strategy matching is exact and case-sensitive: "HIERARCHY" gives HIERARCHICAL, "DYNAMIC"
        // gives DYNAMIC, and any other text, such as "dynamic", falls back to STATIC; a null
        // strategy throws NullPointerException on the equals call.
        LdapGroupPopulatorStrategies populatorStrategy = LdapGroupPopulatorStrategies.STATIC;
        if (strategy.equals("HIERARCHY"))
        {
            populatorStrategy = LdapGroupPopulatorStrategies.HIERARCHICAL;
        }
        else if (strategy.equals("DYNAMIC"))
        {
            populatorStrategy = LdapGroupPopulatorStrategies.DYNAMIC;
        }
        return LdapGroupsSetting.builder()
                .ldapSettingKey(enabledLdap)
                .groupBaseDn(groupBaseDn)
                .groupNameAttribute(groupNameAttribute)
                .groupMemberAttribute(groupMemberAttribute)
                .name(groupName)
                .descriptionAttribute(descriptionAttribute)
                .filter(filter)
                .subTree(subTree)
                .strategy(populatorStrategy)
                .build();
    }

    /**
     * Parameter names are listed in declaration order so deserializers can bind them by name.
     */
    @ConstructorProperties({"descriptionAttribute", "enabledLdap", "filter",
            "groupBaseDn", "groupMemberAttribute", "groupNameAttribute", "strategy", "subTree"})
    public LdapGroupConfigurationModel(String descriptionAttribute, String enabledLdap, String filter,
            String groupBaseDn, String groupMemberAttribute, String groupNameAttribute,
            String strategy, Boolean subTree)
    {
        this.descriptionAttribute = descriptionAttribute;
        this.enabledLdap = enabledLdap;
        this.filter = filter;
        this.groupBaseDn = groupBaseDn;
        this.groupMemberAttribute = groupMemberAttribute;
        this.groupNameAttribute = groupNameAttribute;
        this.strategy = strategy;
        this.subTree = subTree;
    }
}
