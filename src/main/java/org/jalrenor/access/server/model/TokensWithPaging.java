package org.jalrenor.access.server.model;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * A page of tokens. The cursors (creation time and order-by column value of the last token) are
 * set only when more tokens may follow.
 */
@Value
@Builder
public class TokensWithPaging {
    List<Token> tokens;
    Long createdCursor;
    String orderByColValCursor;
}
