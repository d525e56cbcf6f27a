// Stand-in for the platform event client: the access token the client authenticates with
// (implemented by the program).
package org.jalrenor.event.client.components;

public interface TokenProvider {
    String getToken();
}
