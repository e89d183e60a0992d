/*
 * Holds an app version string and a support_os string, with plain accessors that keep the
 * underscore naming.
 */
package com.ixlevan.android.model.clientInfo;

public class UpgradeInfo {
    String appversion;
    String support_os;

    public String getAppversion() {
        return appversion;
    }

    public void setAppversion(String appversion) {
        this.appversion = appversion;
    }

    public String getSupport_os() {
        return support_os;
    }

    public void setSupport_os(String support_os) {
        this.support_os = support_os;
    }
}
