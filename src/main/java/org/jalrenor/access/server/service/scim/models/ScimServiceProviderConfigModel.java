/*
 * Builds the SCIM service provider configuration document as immutable values. It holds the
 * top-level schemas and documentation link, one nested config per optional SCIM feature, the
 * authentication schemes and a meta block.
 */
package org.jalrenor.access.server.service.scim.models;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * The SCIM service provider configuration: which optional features are supported and how clients
 * authenticate.
 */
@Value
@Builder
public class ScimServiceProviderConfigModel {
    /**
     * The schema URNs this document declares itself under.
     */
    List<String> schemas;
    String scimDocumentationUri;
    PatchConfig patch;
    BulkConfig bulk;
    FilterConfig filter;
    ChangePasswordConfig changePassword;
    SortConfig sort;
    EtagConfig etag;
    List<AuthScheme> authenticationSchemes;
    Meta meta;

    @Value
    @Builder
    public static class PatchConfig {
        boolean supported;
    }

    @Value
    @Builder
    public static class BulkConfig {
        boolean supported;
        /**
         * Limits on the number of operations in one bulk request and on its payload size.
         */
        int maxOperations;
        int maxPayloadSize;
    }

    @Value
    @Builder
    public static class FilterConfig {
        boolean supported;
        /**
         * The most resources a filtered query may return.
         */
        int maxResults;
    }

    @Value
    @Builder
    public static class ChangePasswordConfig {
        boolean supported;
    }

    @Value
    @Builder
    public static class SortConfig {
        boolean supported;
    }

    @Value
    @Builder
    public static class EtagConfig {
        boolean supported;
    }

    @Value
    @Builder
    public static class AuthScheme {
        String type;
        String name;
        String description;
        String specUri;
        String documentationUri;
        /**
         * Marks the scheme that clients should prefer when several are listed.
         */
        boolean primary;
    }

    @Value
    @Builder
    public static class Meta {
        /**
         * Where this document is served and which resource type it is.
         */
        String location;
        String resourceType;
    }
}
