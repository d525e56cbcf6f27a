/* Stand-in for the maker's common library: builds Jaeger tracers over jaeger-client. */
package org.jalrenor.common.opentracing;

import io.jaegertracing.internal.JaegerTracer;
import io.jaegertracing.internal.reporters.NoopReporter;
import io.jaegertracing.internal.samplers.ConstSampler;

public final class OpenTracerBuilder {

    private OpenTracerBuilder() {
    }

    /**
     * A tracer that creates trace and span ids but samples and reports nothing, so it needs no
     * tracing agent.
     */
    public static JaegerTracer getQuietJaegerTracer(String serviceName) {
        return new JaegerTracer.Builder(serviceName)
                .withSampler(new ConstSampler(false))
                .withReporter(new NoopReporter())
                .build();
    }
}
