/*
 * Maps simple class names to functions that compare two instances field by field with commons-lang
 * DiffBuilder. diffFor looks up the function by the class's simple name and applies it to the
 * pair.
 */
package org.jalrenor.access.model;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.apache.commons.lang3.builder.DiffBuilder;
import org.apache.commons.lang3.builder.DiffResult;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.jalrenor.common.config.diff.DiffFunctions;

/**
 * Diff functions of this package's types, keyed by simple class name.
 */
public class DiffFunctionsImpl implements DiffFunctions {

    /**
     * Filled once in the constructor and only read afterwards.
     */
    private final Map<String, BiFunction<Object, Object, DiffResult>> diffFunctions = new HashMap<>();

    public DiffFunctionsImpl() {
        diffFunctions.put("Realm", (object, other) -> realm((Realm) object, (Realm) other));
        diffFunctions.put("UserStatus", (object, other) -> userStatus((UserStatus) object, (UserStatus) other));
    }

    @Override
    public <T> DiffResult diffFor(Class<T> c, T object, T other) {
        // A class with no registered function gets null from the map, so apply throws
        // NullPointerException. The lambdas cast both arguments, so these must be of the named
        // type.
        return diffFunctions.get(c.getSimpleName()).apply(object, other);
    }

    private DiffResult realm(Realm object, Realm other) {
        // With false as the last argument, DiffBuilder compares the appended fields even when the
        // objects are equal. Only the name is appended, so two values differ exactly when their
        // names differ.
        DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("name", object.getName(), other.getName());
        return db.build();
    }

    private DiffResult userStatus(UserStatus object, UserStatus other) {
        DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("name", object.getName(), other.getName());
        return db.build();
    }
}
