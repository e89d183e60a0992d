/*
 * Mutable holder of upgrade status, where every field is set and read through its own plain
 * accessor. The required and offered flags are stored separately and both may be true, so a caller
 * that shows a prompt has to decide which flag to honour. The download address, server version and
 * lowest supported OS version are kept as strings, so any version comparison is left to the
 * caller.
 */
package com.ixlevan.android.model.clientInfo;

/**
 * What the app knows about an upgrade: whether one is offered or required, where to get it, and
 * the server's version and the lowest OS version it supports.
 */
public class ForceUpgradeObject {
    private boolean forceUpgrade;
    private boolean optionalUpgrade;
    private String appDownloadUri;
    private String serverVersion;
    private String supportOs;

    public boolean isForceUpgrade() {
        return forceUpgrade;
    }

    public void setForceUpgrade(boolean forceUpgrade) {
        this.forceUpgrade = forceUpgrade;
    }

    public boolean isOptionalUpgrade() {
        return optionalUpgrade;
    }

    public void setOptionalUpgrade(boolean optionalUpgrade) {
        this.optionalUpgrade = optionalUpgrade;
    }

    public String getAppDownloadUri() {
        return appDownloadUri;
    }

    public void setAppDownloadUri(String appDownloadUri) {
        this.appDownloadUri = appDownloadUri;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    public String getSupportOs() {
        return supportOs;
    }

    public void setSupportOs(String supportOs) {
        this.supportOs = supportOs;
    }
}
