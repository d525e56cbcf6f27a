/*
 * Packs files under a root directory into a gzip-compressed tar archive and unpacks such an
 * archive into a target directory, carrying each file's permission mode along. A handle is in one
 * of two modes. A built handle (from startBundle) has rootDir set and archiveFile null and takes
 * addFile then saveBundle. A loaded handle (from loadBundle) has archiveFile set and rootDir null
 * and is used for deploy or findConflictingFiles. Before overwriting, both saving and deploying
 * try to keep a timestamped copy of the existing file.
 */
package org.jalrenor.access.util.filebundle;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jalrenor.security.file.SecurityFolderHelper;

public class FileBundle implements FileBundleHandle {
    /**
     * Kept in the order added and written in that order; duplicates are not removed, so a file
     * added twice becomes two entries.
     */
    private final List<File> files = Lists.newArrayList();
    /**
     * Null for loaded bundles; addFile uses this to reject additions.
     */
    private final File rootDir;
    private final File archiveFile; // used for loaded bundle

    FileBundle(File rootDir, File archiveFile) {
        this.rootDir = rootDir;
        this.archiveFile = archiveFile;
    }

    /**
     * This method is used to create a new bundle that can be used to add files and save them to a file.
     *
     * @param rootDir root directory, files added to the bundle, should be stored inside this directory,
     *                and their paths will be relative to this directory.
     * @return empty FileBundle object
     */
    @Nonnull
    public static FileBundleHandle startBundle(@Nonnull File rootDir) {
        // The root must already exist, otherwise IllegalArgumentException is thrown.
        return new FileBundle(requireFileExists(rootDir), null);
    }

    /**
     * This method is used to load a bundle from a file and then adding deployable files is not supported.
     * Supported operations are: deploy and findConflictingFiles.
     *
     * @param file tar gz file to load
     * @return loaded FileBundle object
     */
    @Nonnull
    public static FileBundleHandle loadBundle(@Nonnull File file) {
        // With rootDir null, a later addFile on this handle throws IllegalArgumentException.
        return new FileBundle(null, requireFileExists(file));
    }

    @Override
    public void saveBundle(@Nonnull File targetFile) {
        try {
            if (targetFile.exists()) {
                // create a copy of the file with timestamp before overwriting
                File old = new File(targetFile.getAbsolutePath() + "." + System.currentTimeMillis());
                // True keeps the original last-modified date on the copy.
                FileUtils.copyFile(targetFile, old, true);
            }
            try (TarArchiveOutputStream tarOut = createTarArchiveOutputStream(targetFile)) {
                // POSIX mode writes extended headers for names over 100 characters, so deep
                // relative paths do not make putArchiveEntry throw.
                tarOut.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);

                for (File bundledFile : files) {
                    // For root /a and file /a/b/c.txt the entry name is b/c.txt.
                    Path relativePath = rootDir.toPath().relativize(bundledFile.toPath());
                    // This constructor takes the entry size and modification time from the file
                    // itself.
                    TarArchiveEntry tarEntry = new TarArchiveEntry(bundledFile, relativePath.toString());
                    // The mode stored in the header is what deploy restores later.
                    tarEntry.setMode(SecurityFolderHelper.getFilePermissionsMode(bundledFile.toPath()));
                    tarOut.putArchiveEntry(tarEntry);
                    try (InputStream stream = new FileInputStream(bundledFile)) {
                        IOUtils.copy(stream, tarOut);
                    }
                    // Closing the entry requires that exactly the header's size in bytes was
                    // copied, so a file that changes while being read makes this throw.
                    tarOut.closeArchiveEntry();
                }
                // Writes the end-of-archive records before the streams are closed.
                tarOut.finish();
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to save bundle to file: " + targetFile, e);
        }
    }

    @Override
    public void addFile(@Nonnull File file) {
        // Only the root is checked here; the added file's existence is first needed when
        // saveBundle opens it.
        requireFileExists(rootDir, "root directory is required, 'startBundle' must be used!");
        files.add(file);
    }

    @Override
    public void deploy(@Nonnull File rootDir) {
        requireFileExists(rootDir, "root directory is required");
        // The archive is reopened from the start on each call, so deploy and findConflictingFiles
        // can each run repeatedly.
        try (TarArchiveInputStream tarIn = createTarArchiveInputStream(archiveFile)) {
            Path rootPath = rootDir.toPath().toAbsolutePath().normalize();
            TarArchiveEntry entry;
            while ((entry = tarIn.getNextTarEntry()) != null) {
                // A name such as ../x resolves outside rootDir, which the check below catches.
                File targetFile = rootDir.toPath().resolve(entry.getName()).toFile();
                // refuse entries that would be written outside of the target directory
                if (!targetFile.toPath().toAbsolutePath().normalize().startsWith(rootPath)) {
                    throw new IOException("Bundle entry is outside of the target directory: " + entry.getName());
                }
                createParentDirectories(targetFile);
                // Produces name.backup.<millis> beside the file; if copying fails, deploy still
                // overwrites the file.
                tryCreateCopyIfExists(targetFile);
                try (OutputStream out = new FileOutputStream(targetFile)) {
                    // The tar stream yields only the current entry's bytes before reporting end of
                    // stream.
                    IOUtils.copy(tarIn, out);
                }
                SecurityFolderHelper.setFilePermissionsMode(targetFile.toPath(), entry.getMode());
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to deploy bundle file " + archiveFile + " to directory: " + rootDir, e);
        }
    }

    @Override
    @Nonnull
    public List<File> findConflictingFiles(@Nonnull File rootDir) {
        requireFileExists(rootDir, "root directory is required");
        List<File> conflicts = Lists.newArrayList();
        try (TarArchiveInputStream tarIn = createTarArchiveInputStream(archiveFile)) {
            TarArchiveEntry entry;
            while ((entry = tarIn.getNextTarEntry()) != null) {
                // Unlike deploy, names are not checked against the root here.
                File targetFile = rootDir.toPath().resolve(entry.getName()).toFile();
                if (targetFile.exists()) {
                    conflicts.add(targetFile);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to find conflicting files.", e);
        }
        return conflicts;
    }

    private TarArchiveOutputStream createTarArchiveOutputStream(@Nonnull File targetFile) throws IOException {
        // Closing the tar stream closes the gzip and file streams it wraps.
        return new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(targetFile)));
    }

    private TarArchiveInputStream createTarArchiveInputStream(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return new TarArchiveInputStream(new GzipCompressorInputStream(in));
        } catch (IOException | RuntimeException e) {
            // The gzip constructor reads the header and can throw; no wrapper owns the file stream
            // yet, so it is closed here.
            in.close();
            throw e;
        }
    }

    private void createParentDirectories(File file) {
        try {
            File parentFile = file.getParentFile();
            createParentRecursive(parentFile);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create parent directories for file: " + file, e);
        }
    }

    private void createParentRecursive(File parentFile) throws IOException {
        // Recursion stops at a null parent, for example a bare relative file name, or at the first
        // existing ancestor.
        if (parentFile != null && !parentFile.exists()) {
            createParentRecursive(parentFile.getParentFile());
            Files.createDirectories(parentFile.toPath());
        }
    }

    private void tryCreateCopyIfExists(File file) {
        if (file.exists()) {
            try {
                String newFilename = file.getName() + ".backup." + System.currentTimeMillis();

                Path sourcePath = file.toPath();
                // resolveSibling keeps the backup in the same directory.
                Path targetPath = sourcePath.resolveSibling(newFilename);

                // REPLACE_EXISTING lets a backup made in the same millisecond overwrite an earlier
                // one.
                Files.copy(sourcePath, targetPath, StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {
                // ignore
            }
        }
    }

    @Nonnull
    private static File requireFileExists(@Nullable File file) {
        return requireFileExists(file, "");
    }

    @Nonnull
    private static File requireFileExists(@Nullable File file, @Nullable String message) {
        if (file != null && file.exists()) {
            return file;
        }
        // A blank message adds nothing; otherwise the result reads, for example, "File does not
        // exist: null (root directory is required)".
        message = StringUtils.isBlank(message) ? "" : " (" + message + ")";
        throw new IllegalArgumentException("File does not exist: " + file + message);
    }
}
