package org.jalrenor.access.server.utils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Base64;
import java.util.BitSet;
import java.util.Collection;

import org.jalrenor.access.server.service.projects.RoleActions;

/**
 * Role actions as a bit set: bit {@link RoleActions#getBitPosition()} is set when the action is
 * granted. Stored as the Base64 of {@link BitSet#toByteArray()}.
 */
public final class BitSetUtils {

    private BitSetUtils() {
    }

    /**
     * Sets the action's bit in place and returns the same bit set.
     */
    public static BitSet addAction(BitSet bitSet, RoleActions action) {
        bitSet.set(Math.toIntExact(action.getBitPosition()));
        return bitSet;
    }

    /**
     * Clears the action's bit in place and returns the same bit set.
     */
    public static BitSet removeAction(BitSet bitSet, RoleActions action) {
        bitSet.clear(Math.toIntExact(action.getBitPosition()));
        return bitSet;
    }

    /**
     * False for a null bit set.
     */
    public static boolean isActionSet(BitSet bitSet, RoleActions action) {
        return bitSet != null && bitSet.get(Math.toIntExact(action.getBitPosition()));
    }

    public static BitSet toBitSet(Collection<RoleActions> actions) {
        BitSet bitSet = new BitSet();
        actions.forEach(action -> addAction(bitSet, action));
        return bitSet;
    }

    /**
     * A new bit set holding the bits of all the given ones.
     */
    public static BitSet combine(BitSet... bitSets) {
        BitSet result = new BitSet();
        for (BitSet bitSet : bitSets) {
            result.or(bitSet);
        }
        return result;
    }

    /**
     * Converts a legacy long mask (bit i = action at position i) to a bit set.
     */
    public static BitSet fromLegacyMask(long mask) {
        return BitSet.valueOf(new long[]{mask});
    }

    /**
     * Null for a null bit set (a role whose actions are all per environment has none).
     */
    public static String toBase64String(BitSet bitSet) {
        return bitSet == null ? null : Base64.getEncoder().encodeToString(bitSet.toByteArray());
    }

    public static BitSet fromBase64StringToBitSet(String base64) {
        return BitSet.valueOf(Base64.getDecoder().decode(base64));
    }

    /**
     * Writes a bit set as its Base64 string.
     */
    public static class Base64Serializer extends JsonSerializer<BitSet> {
        @Override
        public void serialize(BitSet value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            gen.writeString(toBase64String(value));
        }
    }

    /**
     * Reads a bit set from its Base64 string.
     */
    public static class Base64Deserializer extends JsonDeserializer<BitSet> {
        @Override
        public BitSet deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            return fromBase64StringToBitSet(p.getValueAsString());
        }
    }
}
