// Stand-in for the platform's licence library: a decoded licence, its products keyed by product name.
package org.jalrenor.license.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class License {
    private String version;
    private Boolean validateOnline;
    private Map<String, Product> products;
}
