/*
 * Holds the include and exclude pattern lists that filter groups for an outbound federation
 * server. Each setter validates its list under a dotted config path, then stores an immutable
 * copy, or the default when validation returns null. The getters apply the same defaults to a
 * field never set, so the diff in DiffFunctionsImpl, which reads the getters, sees no difference
 * between an unset list and an explicit default.
 */
package org.jalrenor.access.server.config.mapping.federation;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.mutable.federation.MutableConfigGroupsFilters;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.DiffAtomic;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@EqualsAndHashCode(callSuper = false)
@GenerateDiffFunction
public class ConfigGroupsFiltersImpl extends ConfigImplBase<ConfigGroupsFiltersImpl> implements MutableConfigGroupsFilters {

    /**
     * Prefix of the path handed to validation, giving for example
     * federation.outbound.servers.group-filters.include-patterns.
     */
    private static final String FIELD_NAME_PREFIX = "federation.outbound.servers.group-filters.";
    public static final ImmutableList<String> DEFAULT_INCLUDE_PATTERNS = ImmutableList.of(".*");
    public static final ImmutableList<String> DEFAULT_EXCLUDE_PATTERNS = ImmutableList.of();

    @DiffAtomic
    private ImmutableList<String> includePatterns;

    @DiffAtomic
    private ImmutableList<String> excludePatterns;

    public ImmutableList<String> getIncludePatterns() {
        return Optional.ofNullable(includePatterns).orElse(DEFAULT_INCLUDE_PATTERNS);
    }

    public ImmutableList<String> getExcludePatterns() {
        return Optional.ofNullable(excludePatterns).orElse(DEFAULT_EXCLUDE_PATTERNS);
    }

    public void setIncludePatterns(List<String> includePatterns) {
        // Validation runs before assignment, so if requireLegalPatterns throws, the old list
        // stays. A null result falls back to the default, and copyOf detaches the stored list from
        // the caller's list.
        this.includePatterns = Optional.ofNullable(ConfigArgUtils.requireLegalPatterns(includePatterns, FIELD_NAME_PREFIX + "include-patterns"))
                .map(ImmutableList::copyOf).orElse(DEFAULT_INCLUDE_PATTERNS);
    }

    public void setExcludePatterns(List<String> excludePatterns) {
        this.excludePatterns = Optional.ofNullable(ConfigArgUtils.requireLegalPatterns(excludePatterns, FIELD_NAME_PREFIX + "exclude-patterns"))
                .map(ImmutableList::copyOf).orElse(DEFAULT_EXCLUDE_PATTERNS);
    }
}
