/* Stand-in for the maker's common library: a registry of per-class diff functions. */
package org.jalrenor.common.config.diff;

import org.apache.commons.lang3.builder.DiffResult;

public interface DiffFunctions {

    @SuppressWarnings("rawtypes")
    <T> DiffResult diffFor(Class<T> c, T object, T other);
}
