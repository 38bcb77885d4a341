// Stand-in for sing-box's libbox (not served by any registry here): runs no core; it opens the config's tun through the platform and closes what it opened.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CommandServer {
    private final PlatformInterface platform;
    // Nothing is routed, so the default interface the platform reports is not used.
    private final InterfaceUpdateListener interfaceListener = (name, index, expensive, constrained) -> {
    };
    private boolean started;
    private boolean monitoring;

    // The stand-in never asks the app to stop or reload, so the handler is not kept.
    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.platform = platform;
    }

    public void start() {
        started = true;
    }

    public void startOrReloadService(String configContent, OverrideOptions options) throws Exception {
        if (!started) throw new IllegalStateException("command server not started");
        JSONObject tun = tunInbound(new JSONObject(configContent));
        if (!monitoring) {
            platform.startDefaultInterfaceMonitor(interfaceListener);
            monitoring = true;
        }
        if (tun != null) platform.openTun(new TunInbound(tun));
    }

    public void closeService() throws Exception {
        if (!monitoring) return;
        monitoring = false;
        platform.closeDefaultInterfaceMonitor(interfaceListener);
    }

    public void close() {
        started = false;
    }

    private static JSONObject tunInbound(JSONObject config) {
        JSONArray inbounds = config.optJSONArray("inbounds");
        if (inbounds == null) return null;
        for (int i = 0; i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.optJSONObject(i);
            if (inbound != null && "tun".equals(inbound.optString("type"))) return inbound;
        }
        return null;
    }
}
