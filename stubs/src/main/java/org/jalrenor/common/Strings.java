/* Stand-in for the maker's common library: string helpers. */
package org.jalrenor.common;

import java.util.function.Supplier;

public final class Strings {

    private Strings() {
    }

    /**
     * An object whose toString runs the supplier, so a log argument is built only when it is logged.
     */
    public static Object lazyToString(Supplier<?> supplier) {
        return new Object() {
            @Override
            public String toString() {
                return String.valueOf(supplier.get());
            }
        };
    }
}
