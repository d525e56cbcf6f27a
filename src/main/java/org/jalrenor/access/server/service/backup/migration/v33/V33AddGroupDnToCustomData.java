/*
 * Adds a "groupDn" entry to the custom data of every group that belongs to the "ldap" realm and
 * has realm attributes. The value is the group DN taken from those attributes by LdapUtils and
 * lowercased. Existing custom data is round-tripped through JSON into a mutable map, extended and
 * put back on the group, while other groups stay untouched.
 */
package org.jalrenor.access.server.service.backup.migration.v33;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.server.security.authentication.ldap.LdapUtils;
import org.jalrenor.common.JsonUtils;

public class V33AddGroupDnToCustomData implements JsonConfigConverter {

    @SuppressWarnings("unchecked")
    @Override
    public void convert(JsonConfig config) {
        List<? extends Map> groups = (List<Map>) config.get("groups");
        if (groups != null) {
            groups.forEach(group -> {
                // Groups from other realms, or with no realmAttributes, keep their data unchanged.
                if (group.get("realmAttributes") != null && "ldap".equals(group.get("realm"))) {
                    // Removing the entry and round-tripping it through JSON yields a Map whatever
                    // shape the value had, and a missing value is handled as null below.
                    Map<String, Object> customData = JsonUtils.getInstance()
                            .readValue(JsonUtils.getInstance().writeValueAsString(group.remove("customData")), Map.class);
                    if (customData == null) {
                        customData = new HashMap<>();
                        group.put("customData", customData);
                    } else {
                        // ensure the custom data is mutable
                        customData = new HashMap<>(customData);
                    }
                    // Each custom data value is a small record with clusterLocal and sensitive
                    // flags besides its value.
                    Map<String, Object> groupDnData = new HashMap<>();
                    groupDnData.put("clusterLocal", false);
                    groupDnData.put("sensitive", false);
                    // Locale.ROOT keeps the lowercased DN independent of the server's default
                    // locale, for example under Turkish rules for "I".
                    groupDnData.put("value",
                            LdapUtils.extractGroupDnFromRealmAttributes((String) group.get("realmAttributes")).toLowerCase(Locale.ROOT));
                    customData.put("groupDn", groupDnData);
                    // Needed in both branches, because the original entry was removed above and
                    // the copied map replaces it.
                    group.put("customData", customData);
                }
            });
        }
    }
}
