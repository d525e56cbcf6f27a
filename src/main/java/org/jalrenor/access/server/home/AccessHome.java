package org.jalrenor.access.server.home;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import javax.annotation.Nullable;

import org.jalrenor.config.home.JFrogHome;

/**
 * The Access home folder: configuration and keys under etc/ (system.yaml, logback.xml, etc/keys, etc/security), the
 * embedded database and state under data/, logs/, backup/, tmp/, var/, and under bootstrap/etc/access the files an
 * installer drops to be taken in at the next start (keys, reset markers). The folders are created when missing.
 */
public class AccessHome extends JFrogHome {

    public AccessHome(File homeDir) {
        super(homeDir, "access");
        for (File dir : List.of(getEtcDir(), getKeysDir(), new File(getEtcDir(), "security"), getDataDir(),
                getLogsDir(), getBackupDir(), getTmpDir(), getVarDir())) {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IllegalStateException("Could not create the folder " + dir.getAbsolutePath());
            }
        }
    }

    /**
     * A template of the access configuration, for writing an import or patch file.
     */
    public File getConfigTemplateFile() {
        return new File(getEtcDir(), "example.config.yml");
    }

    public File getUsageDir() {
        return new File(getVarDir(), "usage");
    }

    public File getAccessPrivateKeyFile() {
        return new File(getKeysDir(), "private.key");
    }

    public File getAccessRootCertFile() {
        return new File(getKeysDir(), "root.crt");
    }

    public File getAccessCAPrivateKeyFile() {
        return new File(getKeysDir(), "ca.private.key");
    }

    public File getAccessCACertFile() {
        return new File(getKeysDir(), "ca.crt");
    }

    public File getTrustedKeysFolder() {
        return new File(getKeysDir(), "trusted");
    }

    /**
     * The initial admin token written when {@link #getBootstrapAccessGenerateTokenFile()} asks for one.
     */
    public File getInitialAdminTokenFile() {
        return new File(getKeysDir(), "token.json");
    }

    public File getBootstrapAccessPrivateKeyFile() {
        return new File(getBootstrapKeysDir(), "private.key");
    }

    public File getBootstrapAccessRootCertFile() {
        return new File(getBootstrapKeysDir(), "root.crt");
    }

    public File getBootstrapAccessCAPrivateKeyFile() {
        return new File(getBootstrapKeysDir(), "ca.private.key");
    }

    public File getBootstrapAccessCACertFile() {
        return new File(getBootstrapKeysDir(), "ca.crt");
    }

    public File getBootstrapAccessGenerateTokenFile() {
        return new File(getBootstrapKeysDir(), "generate.token.json");
    }

    /**
     * Marker asking for new root (token signing) keys at the next start.
     */
    public File getBootstrapResetRootKeysFile() {
        return new File(getBootstrapKeysDir(), "reset_root_keys");
    }

    public File getBootstrapResetRootKeysFileForTenant(String tenantId) {
        return new File(getBootstrapKeysDir(), "reset_root_keys." + tenantId);
    }

    /**
     * Marker asking for new CA (TLS) keys at the next start.
     */
    public File getBootstrapResetCAKeysFile() {
        return new File(getBootstrapKeysDir(), "reset_ca_keys");
    }

    public File getBootstrapResetCAKeysFileForTenant(String tenantId) {
        return new File(getBootstrapKeysDir(), "reset_ca_keys." + tenantId);
    }

    /**
     * Marker asking for a new service id at the next start.
     */
    public File getBootstrapResetServiceId() {
        return new File(getBootstrapDir(), "reset_service_id");
    }

    public File getBootstrapResetServiceIdForTenant(String tenantId) {
        return new File(getBootstrapDir(), "reset_service_id." + tenantId);
    }

    /**
     * @return the marker that skips the check of the database user's privileges once, or null when it is absent
     */
    @Nullable
    public File getSkipVerifyPrivilegesMarkerFile() {
        File marker = new File(getBootstrapDir(), "skip_verify_privileges");
        return marker.exists() ? marker : null;
    }

    /**
     * Restricts the keys folder to the owner (where the file system has POSIX permissions).
     */
    public void verifyFolderPermissions() throws IOException {
        Path keysDir = getKeysDir().toPath();
        if (keysDir.getFileSystem().supportedFileAttributeViews().contains("posix")) {
            Files.setPosixFilePermissions(keysDir, PosixFilePermissions.fromString("rwx------"));
        }
    }

    private File getKeysDir() {
        return new File(getEtcDir(), "keys");
    }

    private File getBootstrapKeysDir() {
        return new File(getBootstrapDir(), "keys");
    }
}
