/* Stand-in for the maker's HTTP client library (HttpClient 5): the plain client builder. */
package org.jalrenor.client5.http;

public class HttpBuilder extends HttpBuilderBase<HttpBuilder> {
}
