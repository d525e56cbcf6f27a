/*
 * Builds a support bundle for this access node. Under a single lock it runs a series of collectors
 * that write logs, thread dumps, system info, configuration and logback settings into a per-node
 * folder in the access tmp directory. It then adds a JSON node manifest, zips the whole bundle
 * folder and returns an open stream on the zip. The zip stays on disk after generate returns and
 * is removed separately through delete by bundle id. Every path is built from caller-supplied ids
 * and passed through resolveInTmpDir, which rejects anything that would land outside the tmp
 * directory or exactly on it.
 */
package org.jalrenor.access.server.service.support;

import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.server.model.mapping.jackson.ModelMappingHelper;
import org.jalrenor.access.server.service.configuration.ConfigurationService;
import org.jalrenor.access.server.service.support.config.AccessConfigConfiguration;
import org.jalrenor.access.server.service.support.config.LogbackConfigFileCollector;
import org.jalrenor.access.server.service.system.SystemService;
import org.jalrenor.access.server.support.SupportBundleResponseContext;
import org.jalrenor.access.server.support.SupportBundleService;
import org.jalrenor.access.version.AccessVersion;
import org.jalrenor.common.ArchiveUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.common.archive.ArchiveType;
import org.jalrenor.support.common.config.ConfigFilesConfiguration;
import org.jalrenor.support.common.config.SystemInfoConfiguration;
import org.jalrenor.support.common.config.SystemLogsConfiguration;
import org.jalrenor.support.common.config.ThreadDumpConfiguration;
import org.jalrenor.support.common.core.collectors.ThreadDumpCollector;
import org.jalrenor.support.common.core.collectors.system.info.SystemInfoCollector;
import org.jalrenor.support.rest.model.BundleCreationStatus;
import org.jalrenor.support.rest.model.SupportBundleConfig;
import org.jalrenor.support.rest.model.SupportBundleParameters;
import org.jalrenor.support.rest.model.manifest.NodeManifest;
import org.jalrenor.support.rest.model.manifest.NodeManifestBundleInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SupportBundleServiceImpl implements SupportBundleService {
    private static final Logger log = LoggerFactory.getLogger(SupportBundleServiceImpl.class);
    /**
     * Used both as the last folder segment and as the service type in the manifest, with JFRT
     * serving as the product segment and product id.
     */
    private static final String ACCESS = "access";
    private static final String JFRT = "jfrt";

    private final InternalAccessHome internalAccessHome;
    private final ConfigurationService configurationService;
    private final SystemService systemService;
    private final AuthProviderConfigCollector authProviderConfigCollector;
    private final LogbackConfigFileCollector logbackConfigFileCollector;
    private final JsonUtils jsonMapper;
    /**
     * One shared monitor serializes all generate calls, so two bundles never collect or archive at
     * the same time; delete does not take it.
     */
    private final Object lock = new Object();

    @Autowired
    public SupportBundleServiceImpl(InternalAccessHome internalAccessHome,
                                    SystemService systemService,
                                    ModelMappingHelper mappingHelper,
                                    ConfigurationService configurationService,
                                    AuthProviderConfigCollector authProviderConfigCollector,
                                    LogbackConfigFileCollector logbackConfigFileCollector) {
        this.internalAccessHome = internalAccessHome;
        this.configurationService = configurationService;
        this.systemService = systemService;
        // The mapper is built once here from the mapping helper and reused for every manifest.
        this.jsonMapper = mappingHelper.createJsonMapper();
        this.authProviderConfigCollector = authProviderConfigCollector;
        this.logbackConfigFileCollector = logbackConfigFileCollector;
    }

    @Override
    public SupportBundleResponseContext generate(SupportBundleConfig bundleInfo, String customNodeId, String serviceId) {
        // For bundleId b1, serviceId s and node n, the folder is b1/jfrt/s/n/access under tmp.
        // Only b1 is zipped, so the archive keeps the full nested layout.
        synchronized (lock) {
            /* Bundle folder name in the next format: ${bundleId}/${productId}/${serviceId}/${nodeId}/access */
            String folderName = bundleInfo.getId() + File.separator + JFRT + File.separator + serviceId +
                    File.separator + customNodeId + File.separator + ACCESS;
            // Filling in the creation time mutates the caller's config. It must happen before the
            // manifest is written, since the manifest copies this value.
            if (bundleInfo.getCreated() == null) {
                bundleInfo.setCreated(ZonedDateTime.now());
            }
            // All three paths are validated before any collector writes, so an id such as ../x
            // fails with IllegalArgumentException before anything is created.
            File outputFolder = resolveInTmpDir(folderName);
            File bundleFolder = resolveInTmpDir(bundleInfo.getId());
            File archiveOutput = getArchiveFile(bundleInfo.getId());
            collect(bundleInfo, outputFolder);
            writeManifestFile(bundleInfo, outputFolder);
            // If archiving fails, the zip is deleted. Opening it below then throws
            // FileNotFoundException, and the caller gets an IllegalStateException instead of a
            // partial bundle.
            createSupportBundleArchive(bundleFolder, archiveOutput);

            SupportBundleResponseContext.SupportBundleResponseContextBuilder supportBundleResponseContextBuilder =
                    SupportBundleResponseContext.builder()
                        .fileName(getBundleFileName(bundleInfo));


            try {
                // The returned stream is left open, so whoever consumes the response context must
                // close it.
                supportBundleResponseContextBuilder.content(new FileInputStream(archiveOutput));
                return supportBundleResponseContextBuilder.build();
            } catch (FileNotFoundException e) {
                log.error("Couldn't find compressed file {} ", archiveOutput, e);
                throw new IllegalStateException("Couldn't return support bundle stream");
            }
        }
    }

    @Override
    public boolean delete(String bundleId) {
        try {
            // A missing archive makes forceDelete throw FileNotFoundException, which is an
            // IOException, so this returns false. An id escaping tmp instead raises
            // IllegalArgumentException from resolveInTmpDir, which is not caught here.
            FileUtils.forceDelete(getArchiveFile(bundleId));
            return true;
        } catch (IOException e) {
            log.error("Failed to delete {}.zip , {}",bundleId, e.getMessage());
            log.debug(e.getMessage(), e);
            return false;
        }
    }

    /**
     * The on-disk name is the bundle id plus the zip archive extension, unlike the longer download
     * name from getBundleFileName.
     */
    private File getArchiveFile(String bundleId) {
        return resolveInTmpDir(bundleId + "." + ArchiveType.ZIP.value());
    }

    /**
     * The check uses the normalized absolute path: ../other resolves outside base and is rejected.
     * An empty path or "." normalizes to base itself and is rejected too, so the tmp directory is
     * never the bundle root. The returned File is built from the raw relative path, which points
     * to the same place once checked.
     */
    private File resolveInTmpDir(String relativePath) {
        File tmpDir = internalAccessHome.getAccessHome().getTmpDir();
        Path base = tmpDir.toPath().toAbsolutePath().normalize();
        Path resolved = base.resolve(relativePath).normalize();
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            throw new IllegalArgumentException("Invalid support bundle path: " + relativePath);
        }
        return new File(tmpDir, relativePath);
    }

    /**
     * A manifest failure is only logged, so the bundle is still archived and returned, just
     * without node_manifest.json.
     */
    private void writeManifestFile(SupportBundleConfig bundleInfo, File outputFolder) {
        try {
            dumpNodeManifestContent(outputFolder, getNodeManifest(bundleInfo));
        } catch (IOException e) {
            log.error("Failed to create manifest file", e);
        }
    }

    private NodeManifest getNodeManifest(SupportBundleConfig bundleInfo) {
        AccessVersion accessVersion = AccessVersion.current();
        // For example, name N, revision r and timestamp t give N (revision: r, build date: t).
        String version = String.format("%s (revision: %s, build date: %s)", accessVersion.getName(),
                accessVersion.getRevision(), accessVersion.getTimestamp());
        return new NodeManifest(JFRT, ACCESS, version,
                systemService.getAccessServiceId().getFormattedName(), systemService.getAccessServerName(),
                getNodeManifestBundleInfo(bundleInfo));
    }

    /**
     * For id b1, service id s and server name n, the download name is b1_s_access-n.zip.
     */
    private String getBundleFileName(SupportBundleConfig bundleInfo) {
        return bundleInfo.getId() + "_" + systemService.getAccessServiceId().getFormattedName()
                + "_access-" + systemService.getAccessServerName() + ".zip";
    }

    private NodeManifestBundleInfo getNodeManifestBundleInfo(SupportBundleConfig bundleInfo) {
        return NodeManifestBundleInfo.builder()
                .id(bundleInfo.getId())
                .name(bundleInfo.getName())
                .description(bundleInfo.getDescription())
                .created(bundleInfo.getCreated())
                .status(BundleCreationStatus.SUCCESS.toString())
                .build();
    }

    private void dumpNodeManifestContent(File outputDir, NodeManifest manifest) throws IOException {
        String content = jsonMapper.valueToString(manifest);
        // The folder is created here in case no collector has created it yet, so the manifest
        // write has a parent directory.
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }
        File file = new File(outputDir.getPath() + File.separator + "node_manifest.json");
        Files.asCharSink(file, StandardCharsets.UTF_8).write(content);
        log.info("Flushing node manifest info {} was successfully accomplished", manifest);
    }

    /**
     * An archive failure returns before the folder delete, so the unzipped source stays in tmp. On
     * success the bundle folder is removed and only the zip remains.
     */
    private void createSupportBundleArchive(File srcFolder, File zipOutputFile) {
        try {
            ArchiveUtils.archive(srcFolder, zipOutputFile, true, ArchiveType.ZIP);
        } catch (IOException e) {
            log.error("Error during create support bundle archive, ", e);
            FileUtils.deleteQuietly(zipOutputFile);
            return;
        }
        // After compress remove folder
        try {
            FileUtils.deleteDirectory(srcFolder);
        } catch (IOException e) {
            log.error("Failed to delete folder: {}", srcFolder, e);
        }
    }

    private void collect(SupportBundleConfig bundleInfo, File outputFolder) {
        log.info("Starting collecting support bundle");
        collectLogs(bundleInfo, outputFolder);
        collectThreadDumps(bundleInfo, outputFolder);
        collectSystemInfo(bundleInfo, outputFolder);
        collectConfiguration(bundleInfo, outputFolder);
        collectAuthenticationProvidersConfiguration(bundleInfo, outputFolder);
        collectLogbackConfiguration(outputFolder);
        log.info("Finished collecting support bundle");
    }

    private void collectLogs(SupportBundleConfig bundleInfo, File outputFolder){
        File logsDir = internalAccessHome.getAccessHome().getLogsDir();
        AccessLogsCollector collector = new AccessLogsCollector(logsDir);
        SupportBundleParameters.Logs logs = bundleInfo.getParameters().getLogs();
        // Both bounds are midnight at the start of their dates in the JVM default zone, so the end
        // date maps to the first instant of that day, not its end. A null start or end date throws
        // NullPointerException here.
        SystemLogsConfiguration systemLogsConfiguration = new SystemLogsConfiguration(
                logs.isInclude(),
                Date.from(logs.getStartDate().atStartOfDay(ZoneId.systemDefault()).toInstant()),
                Date.from(logs.getEndDate().atStartOfDay(ZoneId.systemDefault()).toInstant()),
                logs.isScrubIPs(),
                logs.isScrubUserNames()
        );
        collector.collect(systemLogsConfiguration, outputFolder);
    }

    private void collectThreadDumps(SupportBundleConfig bundleInfo, File outputFolder){
        ThreadDumpCollector threadDumpCollector = new ThreadDumpCollector();
        SupportBundleParameters.ThreadDump threadDump = bundleInfo.getParameters().getThreadDump();
        // Collection is enabled only when count is non-zero, so a count of 0 turns thread dumps
        // off regardless of the interval.
        ThreadDumpConfiguration threadDumpConfiguration = new ThreadDumpConfiguration(threadDump.getCount() != 0,
                threadDump.getCount(), threadDump.getInterval());
        threadDumpCollector.collect(threadDumpConfiguration, outputFolder);
    }

    private void collectSystemInfo(SupportBundleConfig bundleInfo, File outputFolder) {
        SystemInfoCollector systemInfoCollector = new SystemInfoCollector();
        systemInfoCollector.collect(new SystemInfoConfiguration(bundleInfo.getParameters().isSystem()), outputFolder);
    }

    private void collectConfiguration(SupportBundleConfig bundleInfo, File outputFolder) {
        AccessConfigCollector accessConfigCollector = new AccessConfigCollector(configurationService);
        // Access configuration and the authentication provider configuration below share the same
        // configuration flag, so one setting turns both on or off.
        accessConfigCollector.collect(new AccessConfigConfiguration(bundleInfo.getParameters().isConfiguration()), outputFolder);
    }

    private void collectAuthenticationProvidersConfiguration(SupportBundleConfig bundleInfo, File outputFolder) {
        authProviderConfigCollector.collect(new AccessConfigConfiguration(bundleInfo.getParameters().isConfiguration()), outputFolder);
    }

    private void collectLogbackConfiguration(File outputFolder) {
        // Logback configuration is collected for every bundle, using a default config and no
        // request flag.
        logbackConfigFileCollector.collect(new ConfigFilesConfiguration(), outputFolder);
    }
}
