/*
 * Holds one rename rule for federated permission resources: a filter regular expression and a map
 * string. The filter setter checks its input in order (not empty, starts with ^, ends with $,
 * compiles, has exactly one capturing group) and throws IllegalArgumentException at the first
 * failure. The map setter stores its value with no check. Equality compares only this class's own
 * fields, not those of the base class.
 */
package org.jalrenor.access.server.config.mapping.federation;

import com.google.common.base.Strings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lombok.EqualsAndHashCode;
import lombok.NonNull;

import org.jalrenor.access.server.config.immutable.federation.ConfigFederationPermissionResourceRename;
import org.jalrenor.access.server.config.mutable.federation.MutableConfigFederationPermissionResourceRename;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

import static org.jalrenor.common.ConfigArgUtils.requireSatisfies;

@GenerateDiffFunction
@EqualsAndHashCode(callSuper = false)
public class ConfigFederationPermissionResourceRenameImpl extends ConfigImplBase<ConfigFederationPermissionResourceRename> implements MutableConfigFederationPermissionResourceRename {
    public static final String FIELD_NAME_PREFIX = "federation.permissions-resource-rename.";

    @NonNull
    private String filter;

    @NonNull
    private String map;

    public String getFilter() {
        return filter;
    }

    public void setFilter(final String filterIn) {
        // Each error message names the field path and the rejected value, for example
        // "federation.permissions-resource-rename.filter (abc) must begin with caret (^)".
        final String errorMessagePrefix = FIELD_NAME_PREFIX + "filter (" + filterIn + ")";
        // The empty check runs first, so startsWith and endsWith below are never called on null.
        if (Strings.isNullOrEmpty(filterIn)) {
            throw new IllegalArgumentException(errorMessagePrefix + " cannot be empty");
        }
        requireSatisfies((f) -> f.startsWith("^"), filterIn, errorMessagePrefix + " must begin with caret (^)");
        requireSatisfies((f) -> f.endsWith("$"), filterIn, errorMessagePrefix + " must end with dollar sign ($)");
        final Pattern filterPattern;
        try {
            filterPattern = Pattern.compile(filterIn);
        } catch (PatternSyntaxException e) {
            throw new IllegalArgumentException(errorMessagePrefix + " must be a valid pattern", e);
        }
        // The group count depends only on the pattern, so an empty input is enough to read it. For
        // example, "^repo-(.*)$" has 1 group and passes, while "^(a)(b)$" has 2 and fails; (?:...)
        // groups are not counted.
        final Matcher m = filterPattern.matcher("");
        requireSatisfies((matcher) -> matcher.groupCount() == 1, m, errorMessagePrefix + " must have a single capturing group");
        // The field is assigned only after every check passes, so a rejected filter leaves the
        // previous value in place.
        this.filter = filterIn;
    }

    public String getMap() {
        return map;
    }

    public void setMap(String map) {
        this.map = map;
    }
}
