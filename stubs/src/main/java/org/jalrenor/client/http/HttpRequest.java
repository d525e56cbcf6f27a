/* Stand-in for the maker's HTTP client library (HttpClient 4): turns a RestRequest into an HttpClient 4 request. */
package org.jalrenor.client.http;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;

public final class HttpRequest {

    private HttpRequest() {
    }

    /**
     * @param baseUrl       prefix of the request path (ignored for an absolute path)
     * @param defaultConfig request settings the request's own timeouts override
     */
    public static HttpRequestBase fromRestRequest(RestRequest request, String baseUrl, RequestConfig defaultConfig) {
        String method = request.getMethod();
        HttpEntityEnclosingRequestBase httpRequest = new HttpEntityEnclosingRequestBase() {
            @Override
            public String getMethod() {
                return method;
            }
        };
        httpRequest.setURI(uri(request, baseUrl));
        RequestConfig.Builder config = defaultConfig == null ? RequestConfig.custom() : RequestConfig.copy(defaultConfig);
        if (request.getSocketTimeout() > 0) {
            config.setSocketTimeout(request.getSocketTimeout());
        }
        if (request.getConnectTimeout() > 0) {
            config.setConnectTimeout(request.getConnectTimeout());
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

    private static URI uri(RestRequest request, String baseUrl) {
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
