// Stand-in for the platform's home library (org.jalrenor.config.home.JFrogHome), which is not published. Written
// from the program's callers: the folder layout of one service home and its system configuration.
package org.jalrenor.config.home;

import com.jalrenor.sysconf.SysConfig;

import java.io.File;

public class JFrogHome {

    private final File homeDir;
    private final String serviceName;
    private volatile SysConfig sysConfig;

    /**
     * @param homeDir     the service home (holds etc/, data/, logs/, backup/, tmp/, var/ and bootstrap/)
     * @param serviceName the service the home belongs to; names its folder under bootstrap/etc/
     */
    public JFrogHome(File homeDir, String serviceName) {
        this.homeDir = homeDir.getAbsoluteFile();
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public File getHomeDir() {
        return homeDir;
    }

    public File getEtcDir() {
        return new File(homeDir, "etc");
    }

    public File getDataDir() {
        return new File(homeDir, "data");
    }

    public File getLogsDir() {
        return new File(homeDir, "logs");
    }

    public File getBackupDir() {
        return new File(homeDir, "backup");
    }

    public File getTmpDir() {
        return new File(homeDir, "tmp");
    }

    public File getVarDir() {
        return new File(homeDir, "var");
    }

    /**
     * Files an installer or operator drops for the service to take in at its next start.
     */
    public File getBootstrapDir() {
        return new File(new File(new File(homeDir, "bootstrap"), "etc"), serviceName);
    }

    public File getLoggerConfigFile() {
        return new File(getEtcDir(), "logback.xml");
    }

    /**
     * The home's etc/system.yaml, read once on first use.
     */
    public SysConfig getSysConf() {
        if (sysConfig == null) {
            synchronized (this) {
                if (sysConfig == null) {
                    sysConfig = new SysConfig(homeDir);
                }
            }
        }
        return sysConfig;
    }
}
