// Stand-in for the accelerator's native VPN engine, which cannot be had here.
package com.dalvolin.vpn;

/**
 * The parameters VPNManager.start takes; the stand-in engine reads the fields directly.
 */
public class VPNStartParam {

    final String hookModule;
    int proxyPort;
    int httpPort;
    String nodelist;
    int netState;
    String imsi;
    int logLevel;
    String dataPath;
    String version;
    String channel;
    int androidVersion;
    boolean supportUdp;

    public VPNStartParam(String hookModule) {
        this.hookModule = hookModule;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public void setNodelist(String nodelist) {
        this.nodelist = nodelist;
    }

    public void setNetState(int netState) {
        this.netState = netState;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setAndroidVersion(int androidVersion) {
        this.androidVersion = androidVersion;
    }

    public void setSupportUdp(boolean supportUdp) {
        this.supportUdp = supportUdp;
    }
}
