/*
 * Carries one integration template whose values are fixed when it is built. Lombok supplies a
 * builder and both constructors, and there are no setters. Getters return the fields as stored,
 * nulls included. The id field is marked with DiffKey, and equality compares only the six fields
 * declared here.
 */
package org.jalrenor.access.server.config.mapping;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.jalrenor.access.server.config.immutable.ConfigIntegrationTemplate;
import org.jalrenor.common.config.diff.DiffKey;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

/**
 * One integration template offered to users; templates are keyed by id.
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@GenerateDiffFunction
@EqualsAndHashCode(callSuper = false)
public class ConfigIntegrationTemplateImpl extends ConfigImplBase<ConfigIntegrationTemplate> implements ConfigIntegrationTemplate {
    @DiffKey
    private String id;
    private String name;
    private String redirectUri;
    private String scope;
    private Boolean internal;
    private Boolean custom;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getRedirectUri() {
        return redirectUri;
    }

    @Override
    public String getScope() {
        return scope;
    }

    /**
     * Boolean wrapper, so an unset flag returns null rather than false, and callers must handle
     * that. The same holds for getCustom.
     */
    @Override
    public Boolean getInternal() {
        return internal;
    }

    @Override
    public Boolean getCustom() {
        return custom;
    }
}
