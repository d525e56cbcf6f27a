/* Stand-in for the maker's common library: turns diff results into DataDiffs and applies DataDiffs onto an object. */
package org.jalrenor.common.config.diff;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.builder.Diff;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Paths follow {@link DiffUtils}: segments name fields, map keys, or collection elements (matched by
 * their {@link DiffKey} field, else an "id" field, else their text). Values of another type than the
 * target field (e.g. numbers or maps read from YAML) are converted with Jackson.
 */
public class DiffMerger {

    private static final Logger log = LoggerFactory.getLogger(DiffMerger.class);
    private static final ObjectMapper CONVERTER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .registerModule(new GuavaModule())
            .registerModule(new JavaTimeModule())
            .registerModule(new ParameterNamesModule());

    private final boolean skipUnresolved;

    /**
     * @param skipUnresolved whether a diff whose path cannot be followed or whose value cannot be set
     *                       is skipped (logged) instead of failing the merge
     */
    public DiffMerger(boolean skipUnresolved) {
        this.skipUnresolved = skipUnresolved;
    }

    public static List<DataDiff<?>> diffToDataDiff(List<? extends Diff<?>> diffs) {
        List<DataDiff<?>> result = new ArrayList<>();
        for (Diff<?> diff : diffs) {
            result.add(new DataDiff<>(diff.getFieldName(), diff.getLeft(), diff.getRight()));
        }
        return result;
    }

    /**
     * Applies the diffs, in order, onto target itself and returns it.
     */
    public <T> T mergeDiffSelf(T target, List<DataDiff<?>> diffs) {
        for (DataDiff<?> diff : diffs) {
            try {
                apply(target, diff);
            } catch (RuntimeException e) {
                if (!skipUnresolved) {
                    throw new IllegalArgumentException("Could not merge " + diff.getFieldName() + ": " + e.getMessage(), e);
                }
                log.debug("Skipping diff {}: {}", diff.getFieldName(), e.getMessage());
            }
        }
        return target;
    }

    private void apply(Object root, DataDiff<?> diff) {
        List<String> path = new ArrayList<>(Arrays.asList(diff.getFieldName().split(DiffUtils.SEPARATOR)));
        String last = path.get(path.size() - 1);
        boolean deleted = DiffUtils.DELETED.equals(last);
        if (deleted || DiffUtils.NEW.equals(last)) {
            path.remove(path.size() - 1);
        }
        Slot slot = new RootSlot(root);
        for (String segment : path) {
            slot = slot.child(segment);
        }
        if (deleted) {
            slot.remove();
        } else {
            slot.set(diff.getNewValue());
        }
    }

    private abstract static class Slot {
        abstract Object get();

        abstract void set(Object value);

        abstract void remove();

        Slot child(String segment) {
            Object value = get();
            if (value == null) {
                throw new IllegalStateException("nothing at the parent of " + segment);
            }
            if (value instanceof Map) {
                return new MapEntrySlot(this, segment);
            }
            if (value instanceof Collection) {
                return new ElementSlot(this, segment);
            }
            return new FieldSlot(value, findField(value.getClass(), segment));
        }
    }

    private static final class RootSlot extends Slot {
        private final Object root;

        RootSlot(Object root) {
            this.root = root;
        }

        @Override
        Object get() {
            return root;
        }

        @Override
        void set(Object value) {
            throw new IllegalStateException("the merged object itself cannot be replaced");
        }

        @Override
        void remove() {
            set(null);
        }
    }

    private static final class FieldSlot extends Slot {
        private final Object owner;
        private final Field field;

        FieldSlot(Object owner, Field field) {
            this.owner = owner;
            this.field = field;
        }

        @Override
        Object get() {
            try {
                return field.get(owner);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        void set(Object value) {
            try {
                field.set(owner, convert(value, field.getType(), field.getGenericType()));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        void remove() {
            if (field.getType().isPrimitive()) {
                throw new IllegalStateException(field.getName() + " cannot be removed");
            }
            set(null);
        }
    }

    private static final class MapEntrySlot extends Slot {
        private final Slot mapSlot;
        private final String key;

        MapEntrySlot(Slot mapSlot, String key) {
            this.mapSlot = mapSlot;
            this.key = key;
        }

        private Map<?, ?> map() {
            return (Map<?, ?>) mapSlot.get();
        }

        private Object matchingKey() {
            return map().keySet().stream().filter(k -> key.equals(String.valueOf(k))).findFirst().<Object>map(k -> k).orElse(key);
        }

        @Override
        Object get() {
            return map().get(matchingKey());
        }

        @Override
        void set(Object value) {
            Map<Object, Object> copy = new LinkedHashMap<>(map());
            Object existing = copy.get(matchingKey());
            copy.put(matchingKey(), existing != null && value != null && !existing.getClass().isInstance(value)
                    ? CONVERTER.convertValue(value, existing.getClass()) : value);
            mapSlot.set(copy);
        }

        @Override
        void remove() {
            Map<Object, Object> copy = new LinkedHashMap<>(map());
            copy.remove(matchingKey());
            mapSlot.set(copy);
        }
    }

    private static final class ElementSlot extends Slot {
        private final Slot collectionSlot;
        private final String key;

        ElementSlot(Slot collectionSlot, String key) {
            this.collectionSlot = collectionSlot;
            this.key = key;
        }

        private Collection<?> collection() {
            return (Collection<?>) collectionSlot.get();
        }

        @Override
        Object get() {
            return collection().stream().filter(e -> key.equals(elementKey(e))).findFirst().orElse(null);
        }

        @Override
        void set(Object value) {
            Collection<Object> copy = copyWithout();
            copy.add(value);
            collectionSlot.set(copy);
        }

        @Override
        void remove() {
            collectionSlot.set(copyWithout());
        }

        private Collection<Object> copyWithout() {
            Collection<Object> copy = collection() instanceof Set ? new LinkedHashSet<>() : new ArrayList<>();
            collection().stream().filter(e -> !key.equals(elementKey(e))).forEach(copy::add);
            return copy;
        }
    }

    private static String elementKey(Object element) {
        if (element == null) {
            return null;
        }
        Field keyField = allFields(element.getClass()).stream()
                .filter(f -> f.isAnnotationPresent(DiffKey.class)).findFirst()
                .or(() -> allFields(element.getClass()).stream().filter(f -> f.getName().equals("id")).findFirst())
                .orElse(null);
        if (keyField == null) {
            return String.valueOf(element);
        }
        try {
            return String.valueOf(keyField.get(element));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field findField(Class<?> type, String name) {
        return allFields(type).stream().filter(f -> f.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalStateException(type.getSimpleName() + " has no field " + name));
    }

    private static List<Field> allFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    private static Object convert(Object value, Class<?> type, Type genericType) {
        if (value == null || ClassUtils.isAssignable(value.getClass(), type, true)) {
            return value;
        }
        if (value instanceof Collection<?> collection) {
            if (ImmutableList.class.isAssignableFrom(type) && allNonNull(collection)) {
                return ImmutableList.copyOf(collection);
            }
            if (ImmutableSet.class.isAssignableFrom(type) && allNonNull(collection)) {
                return ImmutableSet.copyOf(collection);
            }
        }
        if (value instanceof Map<?, ?> map && ImmutableMap.class.isAssignableFrom(type)
                && map.keySet().stream().allMatch(Objects::nonNull) && allNonNull(map.values())) {
            return ImmutableMap.copyOf(map);
        }
        return CONVERTER.convertValue(value, CONVERTER.getTypeFactory().constructType(genericType));
    }

    private static boolean allNonNull(Collection<?> values) {
        return values.stream().allMatch(Objects::nonNull);
    }
}
