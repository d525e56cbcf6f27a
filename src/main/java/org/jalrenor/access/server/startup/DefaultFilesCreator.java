/*
 * Writes bundled default resources into the access home at startup. A fixed table pairs a function
 * that locates the target file in the home with a classpath resource and an override flag.
 * createMissingFiles walks the table in order and copies each resource whose target is missing, or
 * always when the override flag is set. Any failure stops the walk with a RuntimeException.
 */
package org.jalrenor.access.server.startup;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.config.home.JFrogHome;

/**
 * Class responsible for creating missing default file in access home
 */
class DefaultFilesCreator {

    /**
     * The logger config is written only if absent, so user edits survive a restart. The example
     * config template is rewritten on every start, which keeps it matching the bundled resource.
     */
    private static final List<DefaultFile> DEFAULT_FILES =
            Collections.unmodifiableList(Arrays.asList(new DefaultFile[]{
                    new DefaultFile(JFrogHome::getLoggerConfigFile, "/default/logback.xml", false),
                    new DefaultFile(AccessHome::getConfigTemplateFile, "/default/example.config.yml", true)
            }));

    private final AccessHome accessHome;

    public DefaultFilesCreator(@Nonnull AccessHome accessHome) {
        this.accessHome = Objects.requireNonNull(accessHome, "access home is required");
    }

    public void createMissingFiles() {
        DEFAULT_FILES.forEach(defaultFile -> defaultFile.create(accessHome));
    }

    /**
     * An internal class, holds info about file to create and its default content.
     */
    private static class DefaultFile {
        private final Function<AccessHome, File> fileProvider;
        private final String resourcePath;
        private final boolean override;

        private DefaultFile(Function<AccessHome, File> fileProvider, String resourcePath, boolean override) {
            this.fileProvider = fileProvider;
            this.resourcePath = resourcePath;
            this.override = override;
        }

        public boolean create(AccessHome accessHome) {
            File file = fileProvider.apply(accessHome);
            // With override=false an existing file is left untouched. Otherwise the whole resource
            // is read into memory and written out.
            if (override || !file.exists()) {
                try (InputStream inputStream = getClass().getResourceAsStream(resourcePath)) {
                    byte[] bytes = IOUtils.toByteArray(inputStream);
                    // CREATE together with TRUNCATE_EXISTING makes the result exactly the resource
                    // bytes, whether or not the file already existed.
                    Files.write(file.toPath(), bytes, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                            StandardOpenOption.TRUNCATE_EXISTING);
                } catch (Exception e) {
                    throw new RuntimeException("Failed to create default file: " + file, e);
                }
            }
            return false;
        }
    }
}
