// Stand-in for the platform event client: a subscription to the events of a domain (optionally
// only some event types), with optional filter settings.
package org.jalrenor.event.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Subscription {
    private String key;
    private String domain;
    private List<String> eventTypes;
    private JsonNode filter;
}
