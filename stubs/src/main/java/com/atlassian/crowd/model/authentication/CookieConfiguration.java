// Stand-in for the Atlassian Crowd client library: the SSO cookie settings Crowd reports
// (GET /rest/usermanagement/1/config/cookie).
package com.atlassian.crowd.model.authentication;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class CookieConfiguration {
    private String domain;
    private boolean secure;
    private String name;
}
