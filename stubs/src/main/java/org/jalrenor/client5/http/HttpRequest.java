/* Stand-in for the maker's HTTP client library (HttpClient 5): turns a RestRequest into an HttpClient request. */
package org.jalrenor.client5.http;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.ByteArrayEntity;
import org.apache.hc.core5.net.URIBuilder;

public final class HttpRequest {

    private HttpRequest() {
    }

    /**
     * @param baseUrl        prefix of the request path (ignored for an absolute path)
     * @param defaultConfig  request settings the request's own timeouts override
     */
    @SuppressWarnings("deprecation")
    public static ClassicHttpRequest fromRestRequest(RestRequest request, String baseUrl, RequestConfig defaultConfig) {
        HttpUriRequestBase httpRequest = new HttpUriRequestBase(request.getMethod(), uri(request, baseUrl));
        RequestConfig.Builder config = defaultConfig == null ? RequestConfig.custom() : RequestConfig.copy(defaultConfig);
        if (request.getSocketTimeout() > 0) {
            config.setResponseTimeout(request.getSocketTimeout(), TimeUnit.MILLISECONDS);
        }
        if (request.getConnectTimeout() > 0) {
            config.setConnectTimeout(request.getConnectTimeout(), TimeUnit.MILLISECONDS);
        }
        httpRequest.setConfig(config.build());
        for (Map.Entry<String, String> header : request.getHeaders()) {
            httpRequest.addHeader(header.getKey(), header.getValue());
        }
        if (request.getBody() != null) {
            ContentType contentType = request.getContentType() == null ? null : ContentType.parse(request.getContentType());
            httpRequest.setEntity(new ByteArrayEntity(request.getBody(), contentType));
        }
        return httpRequest;
    }

    static URI uri(RestRequest request, String baseUrl) {
        String path = request.getPath();
        String url;
        if (path.startsWith("http://") || path.startsWith("https://")) {
            url = path;
        } else {
            String base = baseUrl == null ? "" : baseUrl;
            url = base.endsWith("/") && path.startsWith("/") ? base + path.substring(1)
                    : !base.isEmpty() && !path.isEmpty() && !base.endsWith("/") && !path.startsWith("/") ? base + "/" + path
                    : base + path;
        }
        try {
            URIBuilder builder = new URIBuilder(url);
            request.getQueryParams().forEach(param -> builder.addParameter(param.getKey(), param.getValue()));
            return builder.build();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid request URL: " + url, e);
        }
    }
}
