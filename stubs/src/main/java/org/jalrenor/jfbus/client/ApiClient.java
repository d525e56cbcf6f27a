// Stand-in for the message bus (JFBus) REST client: the HTTP client, JSON mapper, date format and
// base path the bus APIs use.
package org.jalrenor.jfbus.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import lombok.Getter;
import lombok.Setter;

import org.springframework.web.client.RestClient;

@Getter
public class ApiClient {
    private final RestClient restClient;
    private final ObjectMapper objectMapper;
    private final DateFormat dateFormat;
    @Setter
    private String basePath = "/";

    public ApiClient(RestClient restClient, ObjectMapper objectMapper, DateFormat dateFormat) {
        this.restClient = restClient;
        this.objectMapper = objectMapper;
        this.dateFormat = dateFormat;
    }

    /**
     * RFC 3339 timestamps in UTC, e.g. 2024-05-01T10:15:30.000Z.
     */
    public static DateFormat createDefaultDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
