/*
 * Holds a legacy permission's repo keys, include and exclude patterns and updater, built through a
 * Lombok builder that Jackson also uses to read JSON. Equality ignores order: patterns split on
 * commas into sets, so "a,b" equals "b,a".
 */
package org.jalrenor.access.server.service.backup.migration.v19.model.legacy;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;

import org.apache.commons.collections.CollectionUtils;
import org.jalrenor.common.JsonUtils;

@Builder
@Data
@JsonDeserialize(builder = PermissionCustomData.PermissionCustomDataBuilder.class)
public class PermissionCustomData {
    /**
     * Empty when the builder or JSON omits repo keys.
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
        PermissionCustomData that = (PermissionCustomData) o;
        // Repo keys match in any order but need equal counts, so [a,b] equals [b,a] and not
        // [a,a,b].
        return CollectionUtils.isEqualCollection(repoKeys,that.repoKeys) &&
                comparePatterns(includePattern,that.includePattern) &&
                comparePatterns(excludePattern,that.excludePattern) &&
                Objects.equals(updatedBy, that.updatedBy);
    }

    private boolean comparePatterns(String includePattern, String that) {
        return Objects.equals(patternParts(includePattern), patternParts(that));
    }

    @Override
    public int hashCode() {
        // Hashes the order-free forms that equality compares.
        return Objects.hash(repoKeys == null ? null : new HashSet<>(repoKeys), patternParts(includePattern),
                patternParts(excludePattern), updatedBy);
    }

    private static Set<String> patternParts(String pattern) {
        // No trimming: "a, b" yields "a" and " b".
        return pattern == null ? null : Arrays.stream(pattern.split(",")).collect(Collectors.toSet());
    }

    /**
     * An empty prefix lets Jackson call the builder's field-named methods.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class PermissionCustomDataBuilder {
    }
}
