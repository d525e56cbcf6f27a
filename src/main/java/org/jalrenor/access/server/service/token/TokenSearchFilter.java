package org.jalrenor.access.server.service.token;

import lombok.Builder;
import lombok.Value;

/**
 * A page of a user token search: the text to look for, the order, where the previous page ended
 * and the page size. By default the newest tokens come first.
 */
@Value
@Builder(toBuilder = true)
public class TokenSearchFilter {
    String pattern;
    long limit;
    boolean onlyRevocable;
    @Builder.Default
    OrderBy orderBy = new OrderBy(ColumnOrder.ISSUED_AT, true);
    @Builder.Default
    Cursor cursor = new Cursor(null, 0);

    @Value
    public static class OrderBy {
        ColumnOrder orderByCol;
        boolean descendingOrder;
    }

    /**
     * The ordered column's value and the creation time of the last token of the previous page;
     * a creation time of 0 for the first page.
     */
    @Value
    public static class Cursor {
        String orderByColVal;
        long created;
    }
}
