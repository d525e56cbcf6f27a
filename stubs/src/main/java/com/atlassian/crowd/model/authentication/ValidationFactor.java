// Stand-in for the Atlassian Crowd client library: a name/value pair (e.g. remote_address) that
// Crowd ties to an SSO session.
package com.atlassian.crowd.model.authentication;

import lombok.Value;

@Value
public class ValidationFactor {
    String name;
    String value;
}
