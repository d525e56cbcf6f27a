/*
 * Holds the settings for creating a token as a mutable, chainable spec: each setter stores its
 * value and returns the same instance, and the getters hand the values to the service that creates
 * the token. The two list setters copy their input, so later changes to the caller's list do not
 * reach the spec, while the getters return the spec's own lists. Boolean flags are kept tri-state
 * so that unset can be told apart from false, and isRefreshable and includeReferenceToken read an
 * unset flag as false.
 */
package org.jalrenor.access.server.service.token;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What a token is to be created with. Setters return the spec, so a spec is built by chaining
 * them from {@link #create()}; the token service completes the fields left unset (subject, owner,
 * audience, expiry).
 */
public class TokenSpec {
    private String subject;
    private String owner;
    /**
     * Null means no scope was given, which is distinct from an empty list.
     */
    private List<String> scope;
    /**
     * Starts empty and is only replaced through audience(List), which substitutes an empty list
     * for null, so getAudience never returns null.
     */
    private List<String> audience = new ArrayList<>();
    private Long expiresIn;
    private Boolean refreshable;
    private String extension;
    private String description;
    private Boolean includeReferenceToken;
    private String projectKey;
    private String impersonatedTenantId;

    public static TokenSpec create() {
        return new TokenSpec();
    }

    public TokenSpec subject(String subject) {
        this.subject = subject;
        return this;
    }

    public TokenSpec owner(String owner) {
        this.owner = owner;
        return this;
    }

    public TokenSpec scope(List<String> scope) {
        // Copies the list so the spec owns it; a null list leaves the scope unset.
        this.scope = scope == null ? null : new ArrayList<>(scope);
        return this;
    }

    public TokenSpec scope(String... scope) {
        // Wraps the arguments in a list and goes through the copying overload, so scope("a", "b")
        // stores a new list [a, b].
        return scope(Arrays.asList(scope));
    }

    public TokenSpec audience(List<String> audience) {
        this.audience = audience == null ? new ArrayList<>() : new ArrayList<>(audience);
        return this;
    }

    public TokenSpec audience(String... audience) {
        return audience(Arrays.asList(audience));
    }

    /**
     * Seconds; null for the default expiry, 0 for a token that does not expire.
     */
    public TokenSpec expiresIn(Long expiresIn) {
        this.expiresIn = expiresIn;
        return this;
    }

    public TokenSpec refreshable(Boolean refreshable) {
        this.refreshable = refreshable;
        return this;
    }

    public TokenSpec extension(String extension) {
        this.extension = extension;
        return this;
    }

    public TokenSpec description(String description) {
        this.description = description;
        return this;
    }

    public TokenSpec includeReferenceToken(Boolean includeReferenceToken) {
        this.includeReferenceToken = includeReferenceToken;
        return this;
    }

    public TokenSpec projectKey(String projectKey) {
        this.projectKey = projectKey;
        return this;
    }

    /**
     * Set by a SaaS system tenant to create a token of another tenant.
     */
    public TokenSpec impersonatedTenantId(String impersonatedTenantId) {
        this.impersonatedTenantId = impersonatedTenantId;
        return this;
    }

    public String getSubject() {
        return subject;
    }

    public String getOwner() {
        return owner;
    }

    public List<String> getScope() {
        return scope;
    }

    public List<String> getAudience() {
        return audience;
    }

    public Long getExpiresIn() {
        return expiresIn;
    }

    /**
     * Returns the raw flag, which is null when it was never set; isRefreshable collapses it to a
     * plain boolean.
     */
    public Boolean getRefreshable() {
        return refreshable;
    }

    /**
     * Null and false both give false.
     */
    public boolean isRefreshable() {
        return Boolean.TRUE.equals(refreshable);
    }

    public String getExtension() {
        return extension;
    }

    public String getDescription() {
        return description;
    }

    public Boolean getIncludeReferenceToken() {
        return includeReferenceToken;
    }

    /**
     * Shares its name with the setter but takes no argument; null counts as false.
     */
    public boolean includeReferenceToken() {
        return Boolean.TRUE.equals(includeReferenceToken);
    }

    public String getProjectKey() {
        return projectKey;
    }

    public String getImpersonatedTenantId() {
        return impersonatedTenantId;
    }
}
