/* Stand-in for the maker's common library: folder archiving over commons-compress. */
package org.jalrenor.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.jalrenor.common.archive.ArchiveType;

public final class ArchiveUtils {

    private ArchiveUtils() {
    }

    /**
     * Writes the files of sourceFolder into the archive, with paths relative to the folder.
     *
     * @param recursive whether files in sub-folders are included
     */
    public static void archive(File sourceFolder, File archiveFile, boolean recursive, ArchiveType type) throws IOException {
        if (type != ArchiveType.ZIP) {
            throw new IllegalArgumentException("Unsupported archive type: " + type);
        }
        Path root = sourceFolder.toPath();
        List<Path> files;
        try (Stream<Path> walk = recursive ? Files.walk(root) : Files.list(root)) {
            files = walk.filter(Files::isRegularFile).sorted().toList();
        }
        try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(archiveFile)) {
            for (Path file : files) {
                String name = root.relativize(file).toString().replace(File.separatorChar, '/');
                zip.putArchiveEntry(new ZipArchiveEntry(file.toFile(), name));
                Files.copy(file, zip);
                zip.closeArchiveEntry();
            }
            zip.finish();
        }
    }
}
