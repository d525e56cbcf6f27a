package org.jalrenor.access.server.config.immutable;

/**
 * LDAP settings under authentication: timeouts, a referral strategy and flags, plus paging and
 * group subsections. Every key under security.authentication.ldap resolves through these getters.
 */
public interface ConfigLdap {
    boolean getForceGroupMemberAttFullDn();
    boolean getApplyHeadlessValidation();
    long getTokenExpiryRefreshUserLimitSeconds();
    long getConnectTimeoutMillis();
    long getReadTimeoutMillis();
    String getReferralStrategy();
    long getPoolTimeoutMillis();
    ConfigLdapPaging getPaging();
    ConfigLdapGroup getGroup();
}
