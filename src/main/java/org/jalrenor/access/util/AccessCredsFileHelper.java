package org.jalrenor.access.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a credentials file: one "name=password" entry per line (the name may carry allowed IPs,
 * "name@ip1,ip2"); blank lines and lines starting with '#' are skipped. The password is everything after the first
 * '='.
 */
public final class AccessCredsFileHelper {

    private AccessCredsFileHelper() {
    }

    /**
     * @return the entries in file order
     * @throws IOException if the file cannot be read or a line has no name or no '='
     */
    public static Map<String, String> readAccessCreds(File credsFile) throws IOException {
        Map<String, String> creds = new LinkedHashMap<>();
        for (String line : Files.readAllLines(credsFile.toPath(), StandardCharsets.UTF_8)) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            int separator = trimmed.indexOf('=');
            if (separator <= 0) {
                throw new IOException("Invalid line in credentials file " + credsFile.getName() + ": expected name=password");
            }
            creds.put(trimmed.substring(0, separator).trim(), trimmed.substring(separator + 1));
        }
        return creds;
    }
}
