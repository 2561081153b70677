// Stand-in for the IM SDK's EMOptions (the SDK is not served here): keeps what is set.
package com.hyphenate.chat;

/**
 * Values are only stored and never read; the SDK applies them when it connects.
 */
public class EMOptions {
    private boolean acceptInvitationAlways, autoLogin = true, dnsConfig = true;
    private String appKey, restServer, imServer;
    private int imPort;

    public void setAcceptInvitationAlways(boolean value) {
        acceptInvitationAlways = value;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public void setRestServer(String restServer) {
        this.restServer = restServer;
    }

    public void setIMServer(String imServer) {
        this.imServer = imServer;
    }

    public void setImPort(int imPort) {
        this.imPort = imPort;
    }

    public void enableDNSConfig(boolean enable) {
        dnsConfig = enable;
    }
}
