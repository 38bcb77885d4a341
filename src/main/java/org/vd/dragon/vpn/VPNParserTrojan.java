package org.vd.dragon.vpn;

import java.util.Map;

public class VPNParserTrojan {
    private final static String TAG = "vApp";

    static boolean __http_enable__ = true;
    static boolean __socks_5_enable__ = true;
    static String __log_level__ = "error";

    static void setLogLevel(String log_level) {
        __log_level__ = log_level;
    }

    static Map<String, Object> parseTrojan(String url) throws Exception {

        url = url.replace('\n', ' ');
        url = url.trim();

        url = url.substring(9);

        String[] parts = url.split("@");

        if (parts.length < 2) return null;

        parts = parts[1].split("\\?");

        if (parts.length < 2) return null;

        String[] parts2 = parts[0].split(":");

        if (parts2.length < 2) return null;

        String serverAddr = parts2[0];
        // A non-numeric port throws NumberFormatException; the caller catches it and returns null.
        int port = Integer.parseInt(parts2[1]);

        parts = parts[1].split("#");

        if (parts.length < 2) return null;

        String remark = parts[1];

        return VPNParser.parse(__log_level__, __http_enable__, __socks_5_enable__, remark, serverAddr, port, "trojan");
    }

}
