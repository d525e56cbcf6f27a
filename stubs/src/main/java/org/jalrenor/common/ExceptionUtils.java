/* Stand-in for the maker's common library: exception helpers. */
package org.jalrenor.common;

import java.util.concurrent.Callable;

public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * Runs the call and rethrows a checked exception as the given unchecked type, which needs a
     * (String, Throwable) constructor. Unchecked exceptions pass through as they are.
     */
    public static <T> T wrapException(Callable<T> call, Class<? extends RuntimeException> wrapperType) {
        try {
            return call.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            RuntimeException wrapper;
            try {
                wrapper = wrapperType.getConstructor(String.class, Throwable.class).newInstance(e.getMessage(), e);
            } catch (ReflectiveOperationException reflectionFailure) {
                wrapper = new IllegalStateException(e.getMessage(), e);
            }
            throw wrapper;
        }
    }
}
