/*
 * Keeps the include and exclude pattern lists that filter permissions for an outbound federation
 * server, under the permission-filters config path and with private defaults. A null result from
 * validation in a setter and a field never set both read as the defaults: include is the single
 * pattern .* and exclude is empty. Every list stored by a setter is an immutable copy.
 */
package org.jalrenor.access.server.config.mapping.federation;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.mutable.federation.MutableConfigPermissionFilters;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.DiffAtomic;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@EqualsAndHashCode(callSuper = false)
@GenerateDiffFunction
public class ConfigPermissionFiltersImpl extends ConfigImplBase<ConfigPermissionFiltersImpl> implements MutableConfigPermissionFilters {

    private static final String FIELD_NAME_PREFIX = "federation.outbound.servers.permission-filters.";
    private static final ImmutableList<String> DEFAULT_INCLUDE_PATTERNS = ImmutableList.of(".*");
    private static final ImmutableList<String> DEFAULT_EXCLUDE_PATTERNS = ImmutableList.of();

    @DiffAtomic
    private ImmutableList<String> includePatterns;

    @DiffAtomic
    private ImmutableList<String> excludePatterns;

    public ImmutableList<String> getIncludePatterns() {
        // A field left null since construction reads as the default here. DiffFunctionsImpl
        // compares these getters, so unset lists and explicit defaults show no difference.
        return Optional.ofNullable(includePatterns).orElse(DEFAULT_INCLUDE_PATTERNS);
    }

    public ImmutableList<String> getExcludePatterns() {
        return Optional.ofNullable(excludePatterns).orElse(DEFAULT_EXCLUDE_PATTERNS);
    }

    public void setIncludePatterns(List<String> includePatterns) {
        this.includePatterns = Optional.ofNullable(ConfigArgUtils.requireLegalPatterns(includePatterns, FIELD_NAME_PREFIX + "include-patterns"))
                .map(ImmutableList::copyOf).orElse(DEFAULT_INCLUDE_PATTERNS);
    }

    public void setExcludePatterns(List<String> excludePatterns) {
        // Guava's copyOf throws NullPointerException on a null element, and it runs only after the
        // pattern check has passed.
        this.excludePatterns = Optional.ofNullable(ConfigArgUtils.requireLegalPatterns(excludePatterns, FIELD_NAME_PREFIX + "exclude-patterns"))
                .map(ImmutableList::copyOf).orElse(DEFAULT_EXCLUDE_PATTERNS);
    }
}
