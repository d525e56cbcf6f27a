/* Stand-in for the maker's HTTP client library (HttpClient 5): reads the outgoing-request deny list from system.yaml. */
package org.jalrenor.client5.util;

import com.jalrenor.sysconf.SysConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Entries come from the comma-separated system.yaml key {@value #DENYLIST_KEY}: IP addresses,
 * CIDR ranges, host names, or "*.domain" host patterns. The link-local ranges (which hold cloud
 * metadata endpoints) are always denied.
 */
public class DenylistLoader {

    public static final String DENYLIST_KEY = "shared.security.http.denylist";
    static final List<String> ALWAYS_DENIED = List.of("169.254.0.0/16", "fe80::/10");

    private final SysConfig sysConfig;

    public DenylistLoader(SysConfig sysConfig) {
        this.sysConfig = sysConfig;
    }

    public List<String> getDenylist() {
        List<String> denylist = new ArrayList<>(ALWAYS_DENIED);
        sysConfig.get(DENYLIST_KEY).ifPresent(value -> Arrays.stream(value.split(","))
                .map(String::trim)
                .filter(entry -> !entry.isEmpty())
                .forEach(denylist::add));
        return denylist;
    }
}
