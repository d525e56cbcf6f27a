/*
 * Creates the InternalAccessHome bean, choosing the derby home from directories already on disk.
 * The access data derby directory is used if it exists, otherwise the artifactory data derby
 * directory under the detected home if that exists, and otherwise the access one. Unlike the
 * public InternalAccessHome constructor, the derby log is placed inside the chosen derby home.
 */
package org.jalrenor.access.server.home;

import com.jalrenor.sysconf.SysConfig;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.jalrenor.config.home.JFrogHome;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration that creates the {@link InternalAccessHome} with its derby locations.
 *
 * @see InternalAccessHome
 */
@Configuration
public class InternalAccessHomeConfiguration {

    private final AccessHome accessHome;

    @Autowired
    public InternalAccessHomeConfiguration(AccessHome accessHome) {
        this.accessHome = accessHome;
    }

    @Bean
    public InternalAccessHome internalAccessHome() {
        return new InternalAccessHome(accessHome, getDefaultDbHome(),
                getDerbyLogFilePath());
    }

    private String getDefaultDbHome() {
        JFrogHome artHome = new JFrogHome(SysConfig.detectAbsoluteHomeDir(), "artifactory");
        String artifactoryDataDerby = artHome.getDataDir().getAbsolutePath() + "/derby";
        String accessDataDerby = accessHome.getDataDir().getAbsolutePath() + "/derby";
        if (Files.exists(Paths.get(accessDataDerby))) {
            return accessDataDerby;
        }
        if (Files.exists(Paths.get(artifactoryDataDerby))) {
            return artifactoryDataDerby;
        }
        return accessDataDerby;
    }

    private String getDerbyLogFilePath() {
        // Calls getDefaultDbHome again, which checks the file system a second time.
        return getDefaultDbHome() + "/derby.log";
    }
}
