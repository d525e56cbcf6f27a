// Stand-in for the platform's eventing library: naming of the outbox table.
package org.jalrenor.eventing.jfbus.outbox.dao;

public final class OutboxSqlConstants {
    private OutboxSqlConstants() {
    }

    public static String buildTableName(String prefix) {
        return prefix + "_outbox";
    }
}
