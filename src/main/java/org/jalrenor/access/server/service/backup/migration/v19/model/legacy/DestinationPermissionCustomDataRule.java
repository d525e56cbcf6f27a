/*
 * Immutable rule with an optional site, city and country-code list plus a service name, ordered by
 * site, then city, then country codes. compareTo returns the first non-zero result of these three
 * comparisons. serviceName plays no part in the ordering, so two rules that differ only in it
 * compare as 0.
 */
package org.jalrenor.access.server.service.backup.migration.v19.model.legacy;

import jakarta.annotation.Nullable;

import java.util.Iterator;
import java.util.List;

import lombok.Builder;
import lombok.Value;

import org.apache.commons.lang3.StringUtils;

@Value
@Builder(toBuilder = true)
public class DestinationPermissionCustomDataRule implements Comparable<DestinationPermissionCustomDataRule> {

    @Nullable
    String siteName;

    @Nullable
    String cityName;

    @Nullable
    List<String> countryCodes;

    String serviceName;

    @Override
    public int compareTo(DestinationPermissionCustomDataRule o) {
        int comp = compareStringsWithNull(this.siteName, o.getSiteName());
        if (comp != 0) {
            return comp;
        }
        comp = compareStringsWithNull(this.cityName, o.getCityName());
        if (comp != 0) {
            return comp;
        }
        return countryCodesComparator(this, o);
    }

    /**
     * A null list sorts after a non-null one. Otherwise codes are compared pair by pair, and when
     * one list is a prefix of the other the longer list sorts first. For example, ["DE"] against
     * ["DE","FR"] leaves i2 with an element, so the result is 1.
     */
    private int countryCodesComparator(DestinationPermissionCustomDataRule rule1, DestinationPermissionCustomDataRule rule2) {
        if (rule1.getCountryCodes() == null && rule2.getCountryCodes() == null) {
            return 0;
        }
        if (rule1.getCountryCodes() == null) {
            return 1;
        }
        if (rule2.getCountryCodes() == null) {
            return -1;
        }
        Iterator<String> i1 = rule1.getCountryCodes().iterator();
        Iterator<String> i2 = rule2.getCountryCodes().iterator();
        while (i1.hasNext() && i2.hasNext()) {
            int comp = compareStringsWithNull(i1.next(), i2.next());
            if (comp != 0) {
                return comp;
            }
        }
        if (i1.hasNext()) {
            return -1;
        }
        if (i2.hasNext()) {
            return 1;
        }
        return 0;
    }

    /**
     * Null sorts last: null against "a" gives 1, "a" against null gives -1, and two nulls are
     * equal. Otherwise natural String order applies.
     */
    private int compareStringsWithNull(String s1, String s2) {
        if (!StringUtils.equals(s1, s2)) {
            if (s1 == null) {
                return 1;
            }
            if (s2 == null) {
                return -1;
            }
            return s1.compareTo(s2);
        }
        return 0;
    }
}
