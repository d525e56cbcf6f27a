/*
 * Builds field-level DiffResults, and only for ServiceId: the constructor registers a lambda under
 * the simple class name, and diffFor looks it up by the simple name of the class passed in, then
 * applies it to the two objects. Two classes sharing a simple name would share one entry.
 */
package org.jalrenor.access.common;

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

    private final Map<String, BiFunction<Object, Object, DiffResult>> diffFunctions = new HashMap<>();

    public DiffFunctionsImpl() {
        diffFunctions.put("ServiceId", (object, other) -> serviceId((ServiceId) object, (ServiceId) other));
    }

    @Override
    public <T> DiffResult diffFor(Class<T> c, T object, T other) {
        return diffFunctions.get(c.getSimpleName()).apply(object, other);
    }

    private DiffResult serviceId(ServiceId object, ServiceId other) {
        // The false flag makes the builder compare the fields even when the two objects are equal,
        // so identical ServiceIds still give a result, just one with no diffs.
        DiffBuilder db = new DiffBuilder(object, other, ToStringStyle.DEFAULT_STYLE, false);
        db.append("instanceId", object.getInstanceId(), other.getInstanceId());
        db.append("serviceType", object.getServiceType(), other.getServiceType());
        return db.build();
    }
}
