// Stand-in for the telemetry (JFMelt) client: validates an event, hashes its anonymized fields and
// POSTs it as JSON to http://localhost:<router port>/jfmelt/api/v1/events with a bearer token from
// the program's token provider (re-minted shortly before it expires).
package com.jalrenor.jfmelt.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.client.token.TokenRequest;

public class JFMeltClient {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final long TOKEN_SECONDS = 3600;

    private final Builder settings;
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private String token;
    private long tokenExpiresAt;

    private JFMeltClient(Builder settings) {
        this.settings = settings;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void emitEvent(EmitEventRequest request) throws JFMeltException {
        validate(request);
        Map<String, Object> data = new LinkedHashMap<>(request.getPayload());
        if (request.getAnonymizeFieldKeys() != null) {
            request.getAnonymizeFieldKeys().stream().filter(data::containsKey)
                    .forEach(key -> data.put(key, DigestUtils.sha256Hex(String.valueOf(data.get(key)))));
        }
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("event_type", request.getEventType().name());
        event.put("event_name", request.getEventName());
        event.put("schema", request.getSchema());
        event.put("service_name", settings.serviceName);
        event.put("service_id", settings.serviceId);
        event.put("tenant_id", settings.tenantIdProvider.getTenantId());
        event.put("timestamp", System.currentTimeMillis());
        event.put("data", data);
        HttpRequest.Builder post = HttpRequest.newBuilder(URI.create("http://localhost:" + settings.routerPort + "/jfmelt/api/v1/events"))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + token());
        if (settings.multiTenant && settings.metaTenantId != null) {
            post.header("X-JFrog-Tenant-Id", settings.metaTenantId);
        }
        try {
            HttpResponse<String> response = httpClient.send(post.POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(event)))
                    .build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() / 100 != 2) {
                throw new JFMeltException("JFMelt answered " + response.statusCode() + ": " + response.body());
            }
        } catch (JsonProcessingException e) {
            throw new ValidationException("payload", "is not serializable: " + e.getOriginalMessage());
        } catch (IOException e) {
            throw new JFMeltException("Could not send event " + request.getEventName(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new JFMeltException("Interrupted while sending event " + request.getEventName(), e);
        }
    }

    public void shutdown() {
        httpClient.shutdownNow();
    }

    private static void validate(EmitEventRequest request) throws ValidationException {
        if (request.getEventType() == null) {
            throw new ValidationException("eventType", "is required");
        }
        if (StringUtils.isBlank(request.getEventName())) {
            throw new ValidationException("eventName", "is required");
        }
        if (StringUtils.isBlank(request.getSchema()) || !request.getSchema().startsWith("iglu:")) {
            throw new ValidationException("schema", "must be an iglu: schema URI");
        }
        if (request.getPayload() == null) {
            throw new ValidationException("payload", "is required");
        }
    }

    private synchronized String token() throws JFMeltException {
        long now = System.currentTimeMillis();
        if (token == null || now >= tokenExpiresAt) {
            TokenInfo minted;
            try {
                minted = settings.tokenProvider.provideToken(TokenRequest.builder()
                        .subject(settings.serviceId)
                        .issuer(settings.serviceId)
                        .scope("applied-permissions/admin")
                        .audience("jfmelt@*")
                        .expiresIn(TOKEN_SECONDS)
                        .build());
            } catch (TokenProviderException e) {
                throw new JFMeltException("Could not get a token for JFMelt", e);
            }
            token = minted.getToken();
            // renewed when 90% of its lifetime has passed
            tokenExpiresAt = now + minted.getExpiresInSeconds() * 900;
        }
        return token;
    }

    public static class Builder {
        private String serviceName;
        private String serviceId;
        private int routerPort;
        private TokenProvider tokenProvider;
        private TenantIdProvider tenantIdProvider = TenantIdProvider.fromMDC();
        private boolean multiTenant;
        private String metaTenantId;

        public Builder serviceName(String serviceName) {
            this.serviceName = serviceName;
            return this;
        }

        public Builder serviceId(String serviceId) {
            this.serviceId = serviceId;
            return this;
        }

        public Builder routerPort(int routerPort) {
            this.routerPort = routerPort;
            return this;
        }

        public Builder tokenProvider(TokenProvider tokenProvider) {
            this.tokenProvider = tokenProvider;
            return this;
        }

        public Builder tenantIdProvider(TenantIdProvider tenantIdProvider) {
            this.tenantIdProvider = tenantIdProvider;
            return this;
        }

        public Builder multiTenant(boolean multiTenant, String metaTenantId) {
            this.multiTenant = multiTenant;
            this.metaTenantId = metaTenantId;
            return this;
        }

        public JFMeltClient build() {
            if (routerPort <= 0 || StringUtils.isAnyBlank(serviceName, serviceId) || tokenProvider == null) {
                throw new IllegalStateException("JFMelt client needs a service name, service id, router port and token provider");
            }
            return new JFMeltClient(this);
        }
    }
}
