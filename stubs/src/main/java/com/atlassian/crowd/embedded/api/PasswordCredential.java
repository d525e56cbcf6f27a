// Stand-in for the Atlassian Crowd client library: a plain-text password sent to Crowd.
package com.atlassian.crowd.embedded.api;

import lombok.Value;

@Value
public class PasswordCredential {
    String credential;
}
