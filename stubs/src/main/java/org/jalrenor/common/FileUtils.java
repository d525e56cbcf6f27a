/* Stand-in for the maker's common library: file helpers for rolled backup copies and secret files. */
package org.jalrenor.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileUtils {

    private static final Logger log = LoggerFactory.getLogger(FileUtils.class);
    private static final String DATE_PATTERN = "yyyyMMddHHmmss";

    private FileUtils() {
    }

    /**
     * Renames the file, in its own folder, to the template with ${date} replaced by the current
     * time (yyyyMMddHHmmss). A missing file is left alone.
     */
    public static void renameFileToTemplate(File file, String template) throws IOException {
        if (!file.exists()) {
            return;
        }
        String name = template.replace("${date}", ClockUtils.getFormattedDateTimeNow(DATE_PATTERN));
        Files.move(file.toPath(), file.toPath().resolveSibling(name), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Keeps the maxFiles most recently modified files and deletes the others.
     */
    public static void cleanRollingFiles(List<File> files, int maxFiles) {
        files.stream()
                .sorted(Comparator.comparingLong(File::lastModified).reversed().thenComparing(Comparator.reverseOrder()))
                .skip(Math.max(maxFiles, 0))
                .forEach(file -> {
                    try {
                        Files.deleteIfExists(file.toPath());
                    } catch (IOException e) {
                        log.warn("Could not delete old file {}: {}", file, e.getMessage());
                    }
                });
    }

    public static void handleSecretFileRemovalIfExist(File secretFile) {
        if (secretFile == null || !secretFile.exists()) {
            return;
        }
        try {
            Files.delete(secretFile.toPath());
            log.info("Removed secret file {}", secretFile);
        } catch (IOException e) {
            log.warn("Could not remove secret file {}: {}", secretFile, e.getMessage());
        }
    }
}
