/* Stand-in for the maker's common library: MDC entries that are removed again on close. */
package org.jalrenor.common.logging.slf4j;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.MDC;

public class MDCAutoRemovable implements Closeable {

    private final List<String> keys = new ArrayList<>();

    public MDCAutoRemovable put(String key, Object value) {
        MDC.put(key, value == null ? null : String.valueOf(value));
        keys.add(key);
        return this;
    }

    @Override
    public void close() {
        keys.forEach(MDC::remove);
        keys.clear();
    }
}
