/*
 * Immutable request body carrying the list of services in a topology update. Lombok supplies
 * getters, a builder and the all-args constructor that Jackson uses to deserialize it, and
 * properties use snake_case names.
 */
package org.jalrenor.access.server.service.communication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

@Value
@Builder
@AllArgsConstructor(onConstructor_ = @JsonCreator)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class TopologyUpdateRequest {
    List<TopologyUpdateServiceRequest> services;
}
