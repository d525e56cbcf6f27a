package org.jalrenor.access.util.filebundle;

import java.io.File;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * FileBundle is a utility class that allows to bundle multiple files into a single file archive and deploy it to a target directory.
 * When a bundle is loaded from a file, the bundle content cannot be updated.
 * Supported operations for loaded bundles are: deploy and findConflictingFiles.
 */
public interface FileBundleHandle extends FileBundleHolder {

    /**
     * Overwrites targetFile with a gzip tar of the added files, keeping a timestamped copy of the
     * old file.
     */
    void saveBundle(@Nonnull File targetFile);

    /**
     * Extracts entries into rootDir, backing up files it overwrites.
     */
    void deploy(@Nonnull File rootDir);

    /**
     * Get the list of files that would be conflicting if the bundle was deployed to the provided directory.
     *
     * @param rootDir directory to check for conflicts with the bundle
     * @return list of conflicting files at the specified root directory
     */
    @Nonnull
    List<File> findConflictingFiles(@Nonnull File rootDir);
}
