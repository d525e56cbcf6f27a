/*
 * Gives each job execution a fresh tracer named after its task and instance, and starts a span
 * called run. The span's trace id goes into the logging MDC under uber-trace-id, so log lines
 * written during the run can be correlated.
 */
package org.jalrenor.access.server.jobs.interceptors;

import com.github.kagkarlsson.scheduler.event.ExecutionChain;
import com.github.kagkarlsson.scheduler.event.ExecutionInterceptor;
import com.github.kagkarlsson.scheduler.task.CompletionHandler;
import com.github.kagkarlsson.scheduler.task.ExecutionContext;
import com.github.kagkarlsson.scheduler.task.TaskInstance;

import io.jaegertracing.internal.JaegerTracer;

import org.jalrenor.common.opentracing.OpenTracerBuilder;
import org.slf4j.MDC;

/**
 * This interceptor add the tracing Id to MDC
 */
public class TraceInterceptor implements ExecutionInterceptor {

    @Override
    public CompletionHandler<?> execute(TaskInstance<?> taskInstance, ExecutionContext executionContext, ExecutionChain chain) {
        // Try-with-resources closes the tracer once the chain returns or throws.
        try (JaegerTracer tracer = OpenTracerBuilder.getQuietJaegerTracer(taskInstance.getTaskAndInstance())) {
            MDC.put("uber-trace-id", tracer.buildSpan("run").start().context().toTraceId());
            return chain.proceed(taskInstance, executionContext);
        }
    }
}
