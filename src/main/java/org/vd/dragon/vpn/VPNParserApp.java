package org.vd.dragon.vpn;

import android.util.Base64;
import android.util.Log;

import java.util.Map;

public class VPNParserApp {
    private final static String TAG = "vApp";

    static String __log_level__ = "error";
    static boolean __http_enable__ = true;
    static boolean __socks_5_enable__ = true;

    static void setLogLevel(String log_level) {
        __log_level__ = log_level;
    }

    static Map<String, Object> parseApp(String url) throws Exception {
        String url_the_rest_part = url.substring(9);

        Log.i(TAG, "url:" + url_the_rest_part);
        String[] userInfoParts = url_the_rest_part.split("@");
        // With no '@' in the plain text, the whole rest is decoded as base64 and split again.
        // Invalid base64 throws to the caller.
        if (userInfoParts.length < 2) {
            byte[] decodedBytes = Base64.decode(url_the_rest_part, Base64.DEFAULT);
            String url_the_rest_part_decoded = new String(decodedBytes);
            userInfoParts = url_the_rest_part_decoded.split("@");
        }
        if (userInfoParts.length < 2) {
            return null;
        }
        String[] ipAddressParts = userInfoParts[1].split("\\?");
        if (ipAddressParts.length < 2) {
            return null;

        }
        String[] ipPortAddressParts = ipAddressParts[0].split(":");
        if (ipPortAddressParts.length < 2) {
            return null;
        }
        String ipAddress = ipPortAddressParts[0];
        int port = Integer.parseInt(ipPortAddressParts[1]);

        String[] remarkParts = ipAddressParts[1].split("#");
        if (remarkParts.length < 2) return null;
        String remark = remarkParts[1];


        return VPNParser.parse(__log_level__, __http_enable__, __socks_5_enable__, remark, ipAddress, port, "niuniu");
    }
}
