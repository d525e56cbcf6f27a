package org.jalrenor.access.server.service.cas;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One SCIM bulk operation on a user (RFC 7644 §3.7), as published to CAS. Unset fields are left
 * out of the JSON.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CasUserPayload {
    private String method;
    private String path;
    private String bulkId;
    private Data data;

    /**
     * The SCIM user resource.
     */
    @lombok.Data
    @NoArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Data {
        private List<String> schemas;
        private String id;
        private String userName;
        private List<Email> emails;
        private Boolean active;
        private Name name;
        @JsonProperty(CasScimUserMapper.SCIM_JFROG_EXTENSION_SCHEMA)
        private JfrogExtension extension;
    }

    @lombok.Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Email {
        private String value;
        private boolean primary;
    }

    @lombok.Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Name {
        private String givenName;
        private String familyName;
    }

    /**
     * The attributes of the platform's SCIM extension schema.
     */
    @lombok.Data
    @NoArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class JfrogExtension {
        private Boolean emailVerified;
        private Long lastModifiedDateMillis;
        private String authType;
        private String status;
    }
}
