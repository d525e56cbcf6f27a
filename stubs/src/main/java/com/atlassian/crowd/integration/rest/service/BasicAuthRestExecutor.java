// Stand-in for the Atlassian Crowd client library: sends JSON requests to Crowd's REST API
// (<server url>/rest/usermanagement/1) with the application's name and password as basic auth.
package com.atlassian.crowd.integration.rest.service;

import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.service.client.ClientProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class BasicAuthRestExecutor {
    static final ObjectMapper MAPPER = new ObjectMapper();

    private final String restUrl;
    private final String authorization;
    private final CloseableHttpClient httpClient;
    private final ClientProperties clientProperties;

    private BasicAuthRestExecutor(ClientProperties clientProperties, CloseableHttpClient httpClient) {
        this.restUrl = StringUtils.removeEnd(clientProperties.getBaseURL(), "/") + "/rest/usermanagement/1";
        String credentials = StringUtils.defaultString(clientProperties.getApplicationName()) + ":"
                + StringUtils.defaultString(clientProperties.getApplicationPassword());
        this.authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        this.httpClient = httpClient;
        this.clientProperties = clientProperties;
    }

    public static BasicAuthRestExecutor createFrom(ClientProperties clientProperties, CloseableHttpClient httpClient) {
        return new BasicAuthRestExecutor(clientProperties, httpClient);
    }

    Response get(String path) throws OperationFailedException {
        return execute(new HttpGet(restUrl + path));
    }

    Response post(String path, Object body) throws OperationFailedException {
        HttpPost post = new HttpPost(restUrl + path);
        try {
            post.setEntity(new StringEntity(MAPPER.writeValueAsString(body), ContentType.APPLICATION_JSON));
        } catch (IOException e) {
            throw new OperationFailedException("Could not write the request to Crowd", e);
        }
        return execute(post);
    }

    Response delete(String path) throws OperationFailedException {
        return execute(new HttpDelete(restUrl + path));
    }

    void shutdown() {
        try {
            httpClient.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }

    private Response execute(HttpRequestBase request) throws OperationFailedException {
        request.setHeader(HttpHeaders.AUTHORIZATION, authorization);
        request.setHeader(HttpHeaders.ACCEPT, ContentType.APPLICATION_JSON.getMimeType());
        try (CloseableHttpResponse response = httpClient.execute(request, context())) {
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            return new Response(response.getStatusLine().getStatusCode(), body.isBlank() ? null : MAPPER.readTree(body));
        } catch (IOException e) {
            throw new OperationFailedException("Crowd request " + request.getMethod() + " " + request.getURI().getPath() + " failed: " + e.getMessage(), e);
        }
    }

    private HttpClientContext context() {
        HttpClientContext context = HttpClientContext.create();
        if (StringUtils.isNotBlank(clientProperties.getHttpProxyHost()) && StringUtils.isNotBlank(clientProperties.getHttpProxyUsername())) {
            BasicCredentialsProvider credentials = new BasicCredentialsProvider();
            credentials.setCredentials(new AuthScope(clientProperties.getHttpProxyHost(), clientProperties.getHttpProxyPort()),
                    new UsernamePasswordCredentials(clientProperties.getHttpProxyUsername(), clientProperties.getHttpProxyPassword()));
            context.setCredentialsProvider(credentials);
        }
        return context;
    }

    record Response(int status, JsonNode body) {
        boolean isSuccess() {
            return status >= 200 && status < 300;
        }

        String reason() {
            return body == null ? "" : body.path("reason").asText("");
        }

        String message() {
            return body == null ? "HTTP " + status : body.path("message").asText("HTTP " + status);
        }
    }
}
