// Stand-in for sing-box's libbox (not served by any registry here): setup, config check and constants, with no core behind them.
package io.nekohasekai.libbox;

import org.json.JSONObject;

public final class Libbox {
    public static final int InterfaceTypeWIFI = 0;
    public static final int InterfaceTypeCellular = 1;
    public static final int InterfaceTypeEthernet = 2;
    public static final int InterfaceTypeOther = 3;

    private static SetupOptions setupOptions;

    private Libbox() {
    }

    public static void touch() {
    }

    public static void setup(SetupOptions options) {
        setupOptions = options;
    }

    public static String version() {
        return "libbox stand-in (no sing-box core)";
    }

    /**
     * Only parses JSON; sing-box's libbox also checks it as sing-box options.
     */
    public static void checkConfig(String configContent) throws Exception {
        new JSONObject(configContent);
    }

    public static WIFIState newWIFIState(String ssid, String bssid) {
        WIFIState state = new WIFIState();
        state.setSSID(ssid);
        state.setBSSID(bssid);
        return state;
    }
}
