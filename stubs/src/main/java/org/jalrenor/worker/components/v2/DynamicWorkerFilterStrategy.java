// Stand-in for the platform worker client: decides whether a worker, given its filter settings,
// runs for an event.
package org.jalrenor.worker.components.v2;

@FunctionalInterface
public interface DynamicWorkerFilterStrategy<F, E> {
    boolean shouldRun(F filter, E event);
}
