package org.vd.dragon.vpn;

import android.util.Base64;

import java.util.Map;

public class VPNParserShadowsocks {
    private final static String TAG = "vApp";

    static boolean __http_enable__ = true;
    static boolean __socks_5_enable__ = true;
    static String __log_level__ = "error";

    static void setLogLevel(String log_level) {
        __log_level__ = log_level;
    }

    static Map<String, Object> parseSS(String url) throws Exception {
        url = url.replace('\n', ' ');
        url = url.trim().substring(5);

        if (url.contains("@")) {
            String[] sURL = url.split("@");

            String encoded = sURL[0];
            String decoded = new String(Base64.decode(encoded, Base64.NO_WRAP));

            url = decoded + "@" + sURL[1];
        } else {
            // In this form a link without '#' throws at sURL[1], which parse(String) turns into
            // null.
            String[] sURL = url.split("#");

            String encoded = sURL[0];
            String decoded = new String(Base64.decode(encoded, Base64.NO_WRAP));

            url = decoded + "#" + sURL[1];
        }

        String[] parts = url.split("#");

        if (parts.length != 2) return null;

        String remark = parts[1];
        parts = parts[0].split("@");

        if (parts.length != 2) return null;

        String method_password_part = parts[0];
        String server_port_part = parts[1];

        parts = method_password_part.split(":");
        String[] parts2 = server_port_part.split(":");

        if (parts.length != 2 || parts2.length != 2) return null;

        String serverAddr = parts2[0];
        int port = Integer.parseInt(parts2[1]);

        return VPNParser.parse(__log_level__, __http_enable__, __socks_5_enable__, remark, serverAddr, port, "ss");
    }
}
