package org.jalrenor.access.server.model;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.service.token.ColumnOrder;

/**
 * Filters of a token search; a null filter matches any value. Results are ordered by issue time unless another
 * order is given.
 */
@Value
@Builder
public class TokenSearchFilters {
    String username;
    String description;
    String tokenId;
    Boolean refreshable;
    boolean includeProjectTokens;
    @Builder.Default
    ColumnOrder orderBy = ColumnOrder.ISSUED_AT;
    boolean descendingOrder;
}
