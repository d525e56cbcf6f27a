package org.jalrenor.access.server.service.backup;

import com.fasterxml.jackson.core.type.TypeReference;

/**
 * A bean whose content is exported to, and imported from, the backup JSON under its backup key.
 *
 * @param <T> the exported content
 */
public interface Backupable<T> {

    String backupKey();

    /**
     * The type the content is read back into; it may name concrete classes of T's element types.
     */
    TypeReference<?> type();

    T exportContent();

    /**
     * Replaces the current content with the imported one.
     */
    void importContent(T content, boolean saas);

    /**
     * Adds the imported content to the current one. Content that is a single value is replaced.
     */
    default void importAppendContent(T content, boolean saas) {
        importContent(content, saas);
    }
}
