/*
 * There are two ways to make a change: the three-argument constructor stamps the current clock
 * time, and the copy constructor keeps a change under an id assigned when it is stored. The data
 * field is typed only as SecurityEntity, so plain Jackson cannot tell which class to create. The
 * custom deserializer therefore reads entityType first and uses its entity class to read data. A
 * missing field becomes null, or 0 for the timestamp, instead of causing a failure.
 */
package org.jalrenor.access.server.service.communication.federation;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.service.security.SecurityEntity;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.config.diff.DataDiff;

/**
 * One change of a federated entity, as stored in the federation events table and sent to peers.
 * The id is set once the change is stored.
 */
@Value
@Builder(toBuilder = true)
@JsonDeserialize(using = FederationChange.Deserializer.class)
public class FederationChange {
    Long id;
    FederationEntityType entityType;
    FederationChangeType changeType;
    long changeTimestamp;
    SecurityEntity data;
    List<DataDiff<?>> diffs;

    /**
     * A change made now, with no diffs.
     */
    public FederationChange(FederationEntityType entityType, FederationChangeType changeType, SecurityEntity data) {
        // A null id means the change is not stored yet, and the diffs stay null rather than an
        // empty list.
        this(null, entityType, changeType, ClockUtils.epochMillis(), data, null);
    }

    /**
     * The same change under the given id.
     */
    public FederationChange(Long id, FederationChange change) {
        // The data and the diff list are the same references as in the given change, not copies.
        this(id, change.entityType, change.changeType, change.changeTimestamp, change.data, change.diffs);
    }

    public FederationChange(Long id, FederationEntityType entityType, FederationChangeType changeType,
                            long changeTimestamp, SecurityEntity data, List<DataDiff<?>> diffs) {
        this.id = id;
        this.entityType = entityType;
        this.changeType = changeType;
        this.changeTimestamp = changeTimestamp;
        this.data = data;
        this.diffs = diffs;
    }

    /**
     * Reads the data into the class of the change's entity type, with the reading mapper's modules.
     */
    static class Deserializer extends JsonDeserializer<FederationChange> {
        @Override
        public FederationChange deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {
            // The whole object is read into a tree first, because data can only be read once
            // entityType is known, wherever each field appears in the JSON.
            JsonNode node = ctxt.readTree(parser);
            FederationEntityType entityType = read(ctxt, node.get("entityType"), FederationEntityType.class);
            SecurityEntity data = null;
            JsonNode dataNode = node.get("data");
            // The configuration type has no entity class, so its data stays null even when
            // present; for example, {"entityType":"configuration","data":{...}} yields data null.
            if (entityType != null && entityType.getEntityClass() != null && dataNode != null && !dataNode.isNull()) {
                data = ctxt.readTreeAsValue(dataNode, entityType.getEntityClass());
            }
            List<DataDiff<?>> diffs = null;
            JsonNode diffsNode = node.get("diffs");
            // A diffs field that is missing or is not an array gives null, while [] gives an empty
            // list.
            if (diffsNode != null && diffsNode.isArray()) {
                diffs = new ArrayList<>();
                for (JsonNode diff : diffsNode) {
                    diffs.add(ctxt.readTreeAsValue(diff, DataDiff.class));
                }
            }
            JsonNode id = node.get("id");
            JsonNode timestamp = node.get("changeTimestamp");
            // A missing or JSON-null id stays null; a missing timestamp becomes 0, and a JSON-null
            // timestamp also becomes 0 through asLong.
            return new FederationChange(id == null || id.isNull() ? null : id.asLong(), entityType,
                    read(ctxt, node.get("changeType"), FederationChangeType.class),
                    timestamp == null ? 0L : timestamp.asLong(), data, diffs);
        }

        /**
         * Treats a missing field and an explicit JSON null the same way: both give null, and
         * Jackson is not called.
         */
        private static <E> E read(DeserializationContext ctxt, JsonNode node, Class<E> type) throws IOException {
            return node == null || node.isNull() ? null : ctxt.readTreeAsValue(node, type);
        }
    }
}
