// Stand-in for the platform's entitlement-connector client: the token the client asks the program for.
package org.jalrenor.jfconnect.client.model;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class TokenRequestModel {
    String subject;
    String scopes;
    String audience;
    String extension;
    boolean refreshable;
    Long expiresIn;
}
