/*
 * Narrow view of a bundle that only lets callers add files.
 */
package org.jalrenor.access.util.filebundle;

import java.io.File;

import javax.annotation.Nonnull;

public interface FileBundleHolder {
    void addFile(@Nonnull File file);
}
