/* Stand-in for the maker's common library: TraceHeaderInjector reading the trace id from a supplier on each call. */
package org.jalrenor.common.opentracing;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

public class TraceHeaderInjectorImpl implements TraceHeaderInjector {

    private final Supplier<String> traceIdSupplier;

    public TraceHeaderInjectorImpl(Supplier<String> traceIdSupplier) {
        this.traceIdSupplier = traceIdSupplier;
    }

    @Override
    public void inject(BiConsumer<String, String> headerSetter) {
        String traceId = traceIdSupplier.get();
        if (StringUtils.isNotBlank(traceId)) {
            headerSetter.accept(TRACE_HEADER, traceId);
        }
    }
}
