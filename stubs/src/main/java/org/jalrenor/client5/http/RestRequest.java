/* Stand-in for the maker's HTTP client library (HttpClient 5): a transport-neutral description of a REST call. */
package org.jalrenor.client5.http;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The path is appended to the base URL given when the request is sent, unless it is an absolute
 * http(s) URL. Timeouts are in milliseconds; 0 keeps the client's default.
 */
public final class RestRequest {

    private final String method;
    private final String path;
    private final List<Map.Entry<String, String>> headers;
    private final List<Map.Entry<String, String>> queryParams;
    private final byte[] body;
    private final String contentType;
    private final int socketTimeout;
    private final int connectTimeout;

    private RestRequest(Builder builder) {
        this.method = builder.method;
        this.path = builder.path;
        this.headers = Collections.unmodifiableList(new ArrayList<>(builder.headers));
        this.queryParams = Collections.unmodifiableList(new ArrayList<>(builder.queryParams));
        this.body = builder.body;
        this.contentType = builder.contentType;
        this.socketTimeout = builder.socketTimeout;
        this.connectTimeout = builder.connectTimeout;
    }

    public static Builder get(String path) {
        return new Builder("GET", path);
    }

    public static Builder post(String path) {
        return new Builder("POST", path);
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public List<Map.Entry<String, String>> getHeaders() {
        return headers;
    }

    public List<Map.Entry<String, String>> getQueryParams() {
        return queryParams;
    }

    public byte[] getBody() {
        return body;
    }

    public String getContentType() {
        return contentType;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public static final class Builder {
        private final String method;
        private final String path;
        private final List<Map.Entry<String, String>> headers = new ArrayList<>();
        private final List<Map.Entry<String, String>> queryParams = new ArrayList<>();
        private byte[] body;
        private String contentType;
        private int socketTimeout;
        private int connectTimeout;

        private Builder(String method, String path) {
            this.method = method;
            this.path = path == null ? "" : path;
        }

        /**
         * A null value leaves the header out.
         */
        public Builder header(String name, String value) {
            if (value != null) {
                headers.add(Map.entry(name, value));
            }
            return this;
        }

        public Builder queryParam(String name, String value) {
            if (value != null) {
                queryParams.add(Map.entry(name, value));
            }
            return this;
        }

        public Builder body(String body, Charset charset) {
            this.body = body == null ? null : body.getBytes(charset);
            return this;
        }

        public Builder contentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder socketTimeout(int socketTimeout) {
            this.socketTimeout = socketTimeout;
            return this;
        }

        public Builder connectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public RestRequest build() {
            return new RestRequest(this);
        }
    }
}
