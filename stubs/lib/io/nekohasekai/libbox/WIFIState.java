// Stand-in for sing-box's libbox (not served by any registry here): the Wi-Fi network the platform reports.
package io.nekohasekai.libbox;

public final class WIFIState {
    private String ssid;
    private String bssid;

    public String getSSID() {
        return ssid;
    }

    public void setSSID(String ssid) {
        this.ssid = ssid;
    }

    public String getBSSID() {
        return bssid;
    }

    public void setBSSID(String bssid) {
        this.bssid = bssid;
    }
}
