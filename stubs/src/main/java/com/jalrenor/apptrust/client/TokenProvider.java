// Stand-in for the application-trust client: mints the tokens the client authenticates with
// (implemented by the program).
package com.jalrenor.apptrust.client;

import com.jalrenor.apptrust.client.model.TokenInfoModel;
import com.jalrenor.apptrust.client.model.TokenRequestModel;

public interface TokenProvider {
    TokenInfoModel createToken(TokenRequestModel tokenRequest);
}
