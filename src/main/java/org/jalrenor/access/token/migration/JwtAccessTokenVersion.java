package org.jalrenor.access.token.migration;

/**
 * Versions of the access token format, recorded in each stored token payload.
 */
public enum JwtAccessTokenVersion {
    V1("1");

    private final String versionString;

    JwtAccessTokenVersion(String versionString) {
        this.versionString = versionString;
    }

    public static JwtAccessTokenVersion current() {
        return V1;
    }

    public String getVersionString() {
        return versionString;
    }
}
