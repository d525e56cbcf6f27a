package org.jalrenor.access.server.service.jfconfig;

/**
 * Order of events related to JFConfig initialization.
 */
public enum JFConfigEventOrder {
    /**
     * Lower values come first; the smallest int keeps anything from ordering ahead of it.
     */
    SECURITY_BOOTSTRAP(Integer.MIN_VALUE), // Security bootstrap comes first.
    CROWD_AUTH_CLIENT(10),
    CROWD_AUTH_FILTER(11),
    OTHERS(Integer.MAX_VALUE); // Generic listeners come after all specific ones.

    private final int order;

    JFConfigEventOrder(int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }
}
