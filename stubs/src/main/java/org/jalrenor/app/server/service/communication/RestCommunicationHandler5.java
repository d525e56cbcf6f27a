/* Stand-in for the maker's application library: REST client base whose clients come from a plain HttpBuilder. */
package org.jalrenor.app.server.service.communication;

import org.jalrenor.client5.http.HttpBuilder;

public abstract class RestCommunicationHandler5 extends BaseRestCommunication5<HttpBuilder> {
}
