/*
 * Holds legacy permission data (repository keys, comma-separated include and exclude patterns, and
 * who last updated it), read from JSON through the Lombok builder and written back with toJson.
 * Equality ignores order: repository keys are compared as collections with counts, and patterns
 * are compared as sets of entries with whitespace removed. hashCode follows the same rules.
 */
package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.common.JsonUtils;

@Data
@Builder
@JsonDeserialize(builder = LegacyPermissionCustomData.LegacyPermissionCustomDataBuilder.class)
public class LegacyPermissionCustomData {
    /**
     * With this default, a builder that never sets repoKeys, including one filled from JSON that
     * lacks the field, yields an empty list.
     */
    @Builder.Default
    List<String> repoKeys = List.of();
    String includePattern;
    String excludePattern;
    String updatedBy;

    public String toJson() {
        return JsonUtils.getInstance().valueToString(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LegacyPermissionCustomData that = (LegacyPermissionCustomData) o;

        // Element counts matter but order does not: [a, b] equals [b, a] but not [a, a, b].
        return CollectionUtils.isEqualCollection(repoKeys, that.repoKeys)
                && comparePatterns(includePattern, that.includePattern)
                && comparePatterns(excludePattern, that.excludePattern)
                && Objects.equals(updatedBy, that.updatedBy);
    }

    // Compares comma-separated pattern lists ignoring order and whitespace
    private static boolean comparePatterns(String patterns, String that) {
        // A null, empty or whitespace-only pattern string equals only another blank one.
        if (StringUtils.isBlank(patterns)) {
            return StringUtils.isBlank(that);
        }
        // Reached only when patterns is non-blank, so a null other side cannot match.
        if (that == null) {
            return false;
        }
        return parsePatterns(patterns).equals(parsePatterns(that));
    }

    private static Set<String> parsePatterns(String csvStr) {
        return Arrays.stream(csvStr.split(","))
                .map(StringUtils::deleteWhitespace)
                .collect(Collectors.toSet());
    }

    @Override
    public int hashCode() {
        // Summing the element hashes makes the result independent of order, in line with
        // isEqualCollection.
        int repoKeysHash = repoKeys == null ? 0 : repoKeys.stream().mapToInt(Objects::hashCode).sum();
        return Objects.hash(repoKeysHash, hashPatterns(includePattern), hashPatterns(excludePattern), updatedBy);
    }

    private static int hashPatterns(String patterns) {
        // Every blank string hashes to 0, matching comparePatterns, which treats all blanks as
        // equal.
        return StringUtils.isBlank(patterns) ? 0 : parsePatterns(patterns).hashCode();
    }

    /**
     * An empty prefix lets Jackson call builder methods named exactly like the JSON fields.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class LegacyPermissionCustomDataBuilder {
    }
}
