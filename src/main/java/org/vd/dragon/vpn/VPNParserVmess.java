package org.vd.dragon.vpn;

import android.util.Base64;
import android.util.Log;

import java.util.Map;

import org.json.JSONObject;

public class VPNParserVmess {
    private final static String TAG = "vApp";

    static String __log_level__ = "error";
    static boolean __http_enable__ = true;
    static boolean __socks_5_enable__ = true;

    static void setLogLevel(String log_level) {
        __log_level__ = log_level;
    }

    static Map<String, Object> parseVMESS(String url) throws Exception {

        String base64 = url.substring(8);

        Log.i(TAG, "url:" + base64);

        byte[] decodedBytes = Base64.decode(base64, Base64.DEFAULT);
        String decodedString = new String(decodedBytes);

        JSONObject root = new JSONObject(decodedString);

        String ipAddress = root.getString("add");

        int port = root.getInt("port");

        // remark is preferred over ps, and with neither the remark is empty. A missing add or port
        // throws JSONException.
        String remark = root.has("remark") ? root.getString("remark") : root.has("ps") ? root.getString("ps") : "";

        return VPNParser.parse(__log_level__, __http_enable__, __socks_5_enable__, remark, ipAddress, port, "vmess");
    }

}
