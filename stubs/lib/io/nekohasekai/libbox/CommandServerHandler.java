// Stand-in for sing-box's libbox (not served by any registry here): the app's side of the command server.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    SystemProxyStatus getSystemProxyStatus() throws Exception;

    void serviceReload() throws Exception;

    void serviceStop() throws Exception;

    void writeDebugMessage(String message);

    void setSystemProxyEnabled(boolean enabled) throws Exception;

    int connectSSHAgent() throws Exception;

    void triggerNativeCrash() throws Exception;
}
