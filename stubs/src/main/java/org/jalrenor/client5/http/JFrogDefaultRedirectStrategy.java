/* Stand-in for the maker's HTTP client library (HttpClient 5): the default redirect handling, refusing redirects to denied hosts. */
package org.jalrenor.client5.http;

import java.io.IOException;
import java.net.URI;

import org.apache.hc.client5.http.RedirectException;
import org.apache.hc.client5.http.impl.DefaultRedirectStrategy;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.jalrenor.client5.util.DenylistValidator;

public class JFrogDefaultRedirectStrategy extends DefaultRedirectStrategy {

    private final DenylistValidator denylistValidator;

    public JFrogDefaultRedirectStrategy(DenylistValidator denylistValidator) {
        this.denylistValidator = denylistValidator;
    }

    @Override
    public URI getLocationURI(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException {
        URI location = super.getLocationURI(request, response, context);
        try {
            denylistValidator.validate(location.getHost());
        } catch (IOException e) {
            throw new RedirectException("Redirect refused: " + e.getMessage());
        }
        return location;
    }
}
