// Stand-in for the platform worker client: the access token the client authenticates with
// (implemented by the program).
package org.jalrenor.worker.components;

public interface TokenProvider {
    String getToken();
}
