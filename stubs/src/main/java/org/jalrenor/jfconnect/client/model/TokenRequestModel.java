// Stand-in for the platform's entitlement-connector client: the token the client asks the program for.
package org.jalrenor.jfconnect.client.model;

import lombok.Value;

@Value
public class TokenRequestModel {
    String subject;
    String scopes;
    String audience;
    String extension;
    boolean refreshable;
    Long expiresIn;
}
