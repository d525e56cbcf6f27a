// Stand-in for the platform's licence library: one licensed product, with its validity dates and the
// signature that LicenseManager verifies.
package org.jalrenor.license.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.Map;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Product {
    private String id;
    private String owner;
    private Date validFrom;
    private Date expires;
    private Type type;
    private boolean trial;
    private Map<String, String> properties;
    private String signature;

    public enum Type {
        OSS, COMMERCIAL, COMMERCIAL_XWE, ARCHIVE_TRIAL, ARCHIVE, EDGE_TRIAL, EDGE, TRIAL, TRIAL_XWE, ENTERPRISE,
        ENTERPRISE_PLUS_TRIAL, ENTERPRISE_PLUS
    }
}
