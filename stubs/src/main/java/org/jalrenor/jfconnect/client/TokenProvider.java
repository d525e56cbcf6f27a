// Stand-in for the platform's entitlement-connector client: mints the access tokens the client
// authenticates with (implemented by the program).
package org.jalrenor.jfconnect.client;

import org.jalrenor.jfconnect.client.model.TokenInfoModel;
import org.jalrenor.jfconnect.client.model.TokenRequestModel;

public interface TokenProvider {
    TokenInfoModel createToken(TokenRequestModel tokenRequest);
}
