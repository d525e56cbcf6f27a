package org.jalrenor.access.server.model;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.service.token.ColumnOrder;

/**
 * Filters of a token search; a null filter matches any value.
 */
@Value
@Builder
public class TokenSearchFilters {
    String username;
    String description;
    String tokenId;
    Boolean refreshable;
    boolean includeProjectTokens;
    ColumnOrder orderBy;
    boolean descendingOrder;
}
