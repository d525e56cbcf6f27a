/*
 * An immutable value for one destination rule that can be built from JSON and sorted. compareTo
 * checks the fields in declaration order and the first difference decides. It returns 0 exactly
 * when all three fields are equal, matching the generated equals.
 */
package org.jalrenor.access.server.model;

import jakarta.annotation.Nullable;

import java.util.Iterator;
import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import org.apache.commons.lang3.StringUtils;

/**
 * One destination rule: a site, a city and country codes. A null part matches any value.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
public class DestinationPermissionCustomDataRule implements Comparable<DestinationPermissionCustomDataRule> {
    @Nullable
    String siteName;
    @Nullable
    String cityName;
    @Nullable
    List<String> countryCodes;

    /**
     * Orders by site name, then city name, then country codes; nulls sort last.
     */
    @Override
    public int compareTo(DestinationPermissionCustomDataRule o) {
        int comp = compareStringsWithNull(siteName, o.getSiteName());
        if (comp != 0) {
            return comp;
        }
        comp = compareStringsWithNull(cityName, o.getCityName());
        if (comp != 0) {
            return comp;
        }
        return compareCountryCodes(countryCodes, o.getCountryCodes());
    }

    private static int compareCountryCodes(List<String> codes, List<String> other) {
        if (codes == null || other == null) {
            // If both lists are null they are equal; if only one is null, that rule sorts after
            // the other.
            return codes == other ? 0 : codes == null ? 1 : -1;
        }
        Iterator<String> i1 = codes.iterator();
        Iterator<String> i2 = other.iterator();
        while (i1.hasNext() && i2.hasNext()) {
            int comp = compareStringsWithNull(i1.next(), i2.next());
            if (comp != 0) {
                return comp;
            }
        }
        // If one list still has codes after an equal common prefix, it sorts first, so [DE, FR]
        // comes before [DE].
        if (i1.hasNext()) {
            return -1;
        }
        return i2.hasNext() ? 1 : 0;
    }

    private static int compareStringsWithNull(String s1, String s2) {
        if (StringUtils.equals(s1, s2)) {
            return 0;
        }
        if (s1 == null) {
            return 1;
        }
        // Two non-null strings use String.compareTo, which is case-sensitive, so "US" sorts before
        // "de".
        return s2 == null ? -1 : s1.compareTo(s2);
    }
}
