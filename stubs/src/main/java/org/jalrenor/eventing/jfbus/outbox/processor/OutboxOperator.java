// Stand-in for the platform's eventing library: the transactional outbox. Messages are stored as
// rows of the outbox table (through the program's database bridge, so in the caller's
// transaction); flush sends due rows to the bus and marks them sent, or schedules a retry with
// exponential backoff until maxRetries; managePartitions deletes finished rows older than the
// retention. Rows carry a time partition key (created / partition size).
package org.jalrenor.eventing.jfbus.outbox.processor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.eventing.facade.Message;
import org.jalrenor.eventing.facade.TopicId;
import org.jalrenor.eventing.jfbus.outbox.bridge.DatabaseType;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxAppBridgeProvider;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxDatabaseBridge;
import org.jalrenor.eventing.jfbus.producer.ProducerRegistry;
import org.jalrenor.jfbus.client.api.EventsApi;

@Slf4j
public class OutboxOperator {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String PENDING = "PENDING";
    private static final String SENT = "SENT";
    private static final String FAILED = "FAILED";
    private static final int DELETE_TIMEOUT_SECONDS = 300;

    private final OutboxOperatorConfig config;
    private final ProducerRegistry producerRegistry;
    private final OutboxAppBridgeProvider bridgeProvider;
    private final String table;

    public OutboxOperator(EventsApi eventsApi, OutboxOperatorConfig config, ProducerRegistry producerRegistry,
                          OutboxAppBridgeProvider bridgeProvider) {
        this.config = config;
        this.producerRegistry = producerRegistry;
        this.bridgeProvider = bridgeProvider;
        this.table = config.getTableName();
    }

    public void initializeSchema(String tenantId) {
        OutboxDatabaseBridge db = database(tenantId);
        try {
            db.executeSelect(resultSet -> null, "SELECT COUNT(*) FROM " + table + " WHERE 1 = 0");
            return;
        } catch (SQLException e) {
            log.info("Creating outbox table {}", table);
        }
        DatabaseType type = db.getDatabaseType();
        String bigint = type == DatabaseType.ORACLE ? "NUMBER(19)" : "BIGINT";
        String text = switch (type) {
            case POSTGRESQL -> "TEXT";
            case MYSQL, MARIADB -> "LONGTEXT";
            case MSSQL -> "NVARCHAR(MAX)";
            default -> "CLOB";
        };
        try {
            db.executeUpdate("CREATE TABLE " + table + " (id VARCHAR(36) NOT NULL PRIMARY KEY, namespace VARCHAR(255) NOT NULL, "
                    + "entity_type VARCHAR(255) NOT NULL, tenant_id VARCHAR(255), partition_key " + bigint + " NOT NULL, created "
                    + bigint + " NOT NULL, status VARCHAR(16) NOT NULL, attempts INT NOT NULL, next_attempt " + bigint
                    + " NOT NULL, message " + text + " NOT NULL)");
            db.executeUpdate("CREATE INDEX " + table + "_due_idx ON " + table + " (status, next_attempt)");
        } catch (SQLException e) {
            throw new IllegalStateException("Could not create outbox table " + table, e);
        }
    }

    public void write(List<Message> messages, TopicId topicId, String tenantId) {
        long now = System.currentTimeMillis();
        List<Object[]> rows = new ArrayList<>();
        for (Message message : messages) {
            rows.add(new Object[]{UUID.randomUUID().toString(), topicId.namespace(), topicId.entityType(), tenantId,
                    now / partitionMillis(), now, PENDING, 0, now, toJson(message)});
        }
        try {
            database(tenantId).executeBatch("INSERT INTO " + table + " (id, namespace, entity_type, tenant_id, partition_key, created, "
                    + "status, attempts, next_attempt, message) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", rows);
        } catch (SQLException e) {
            throw new IllegalStateException("Could not write " + rows.size() + " messages to outbox " + table, e);
        }
    }

    /**
     * Sends up to batchSize due rows. Each row is first leased for leaseMillis (so no other node
     * sends it meanwhile); a row whose send is not confirmed becomes due again when the lease ends.
     */
    public int flush(String tenantId, long leaseMillis) {
        OutboxDatabaseBridge db = database(tenantId);
        long now = System.currentTimeMillis();
        int sent = 0;
        try {
            List<Row> due = db.executeSelect(resultSet -> {
                List<Row> rows = new ArrayList<>();
                while (rows.size() < config.getBatchSize() && resultSet.next()) {
                    rows.add(new Row(resultSet.getString(1), new TopicId(resultSet.getString(2), resultSet.getString(3)),
                            resultSet.getInt(4), resultSet.getLong(5), resultSet.getString(6)));
                }
                return rows;
            }, "SELECT id, namespace, entity_type, attempts, next_attempt, message FROM " + table
                    + " WHERE status = ? AND next_attempt <= ? ORDER BY created, id", PENDING, now);
            Map<TopicId, Map<String, List<Row>>> groups = new LinkedHashMap<>();
            for (Row row : due) {
                if (db.executeUpdate("UPDATE " + table + " SET next_attempt = ? WHERE id = ? AND status = ? AND next_attempt = ?",
                        now + leaseMillis, row.id(), PENDING, row.nextAttempt()) == 1) {
                    String tenant = String.valueOf(row.message().tenantId());
                    groups.computeIfAbsent(row.topicId(), t -> new LinkedHashMap<>()).computeIfAbsent(tenant, t -> new ArrayList<>()).add(row);
                }
            }
            for (Map.Entry<TopicId, Map<String, List<Row>>> topic : groups.entrySet()) {
                for (List<Row> rows : topic.getValue().values()) {
                    sent += send(db, topic.getKey(), rows, now);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not flush outbox " + table, e);
        }
        return sent;
    }

    public boolean managePartitions(String tenantId) {
        long retentionPartitions = Math.max(1, (long) Math.ceil((double) config.getPartitionRetentionHours()
                / Math.max(1, config.getPartitionSizeHours())));
        long oldestKept = System.currentTimeMillis() / partitionMillis() - retentionPartitions;
        try {
            int deleted = database(tenantId).executeUpdateWithTimeout(DELETE_TIMEOUT_SECONDS,
                    "DELETE FROM " + table + " WHERE status <> ? AND partition_key < ?", PENDING, oldestKept);
            log.debug("Deleted {} finished rows older than partition {} from {}", deleted, oldestKept, table);
            return deleted > 0;
        } catch (SQLException e) {
            throw new IllegalStateException("Could not delete old partitions of outbox " + table, e);
        }
    }

    private int send(OutboxDatabaseBridge db, TopicId topicId, List<Row> rows, long now) throws SQLException {
        try {
            producerRegistry.produce(topicId, rows.stream().map(row -> row.message().toMessage()).toList());
        } catch (RuntimeException e) {
            log.warn("Sending {} outbox messages to {} failed: {}", rows.size(), topicId, e.getMessage());
            List<Object[]> retries = new ArrayList<>();
            for (Row row : rows) {
                int attempts = row.attempts() + 1;
                long backoff = Math.min(config.getMaxRetryBackoff(), config.getRetryBackoff() << Math.min(attempts - 1, 30));
                retries.add(new Object[]{attempts >= config.getMaxRetries() ? FAILED : PENDING, attempts, now + backoff, row.id()});
            }
            db.executeBatch("UPDATE " + table + " SET status = ?, attempts = ?, next_attempt = ? WHERE id = ?", retries);
            return 0;
        }
        db.executeBatch("UPDATE " + table + " SET status = ? WHERE id = ?",
                rows.stream().map(row -> new Object[]{SENT, row.id()}).toList());
        return rows.size();
    }

    private OutboxDatabaseBridge database(String tenantId) {
        return bridgeProvider.getBridge(tenantId).getDatabaseBridge();
    }

    private long partitionMillis() {
        return TimeUnit.HOURS.toMillis(Math.max(1, config.getPartitionSizeHours()));
    }

    private static String toJson(Message message) {
        try {
            return MAPPER.writeValueAsString(new StoredMessage(message.getKey(), message.getPayload(), message.getPayloadVersion(),
                    message.getTimestamp() == null ? null : message.getTimestamp().toEpochMilli(), message.getHeaders(),
                    message.getTenantId()));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Could not serialize outbox message " + message.getKey(), e);
        }
    }

    private record Row(String id, TopicId topicId, int attempts, long nextAttempt, StoredMessage message) {
        Row(String id, TopicId topicId, int attempts, long nextAttempt, String json) throws SQLException {
            this(id, topicId, attempts, nextAttempt, parse(json));
        }

        private static StoredMessage parse(String json) throws SQLException {
            try {
                return MAPPER.readValue(json, StoredMessage.class);
            } catch (JsonProcessingException e) {
                throw new SQLException("Unreadable outbox message: " + e.getMessage(), e);
            }
        }
    }

    private record StoredMessage(String key, byte[] payload, int payloadVersion, Long timestamp, Map<String, String> headers,
                                 String tenantId) {
        Message toMessage() {
            return Message.builder().key(key).payload(payload).payloadVersion(payloadVersion)
                    .timestamp(timestamp == null ? null : Instant.ofEpochMilli(timestamp)).headers(headers).tenantId(tenantId).build();
        }
    }
}
