// Stand-in for the Atlassian Crowd client library: what is sent to Crowd to open an SSO session.
package com.atlassian.crowd.model.authentication;

import com.atlassian.crowd.embedded.api.PasswordCredential;

import lombok.Value;

@Value
public class UserAuthenticationContext {
    String name;
    PasswordCredential credential;
    ValidationFactor[] validationFactors;
    String application;
}
