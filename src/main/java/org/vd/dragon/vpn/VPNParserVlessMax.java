package org.vd.dragon.vpn;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class VPNParserVlessMax {

    private static String logLevel = "error";

    private VPNParserVlessMax() {
    }

    static void setLogLevel(String logLevel) {
        VPNParserVlessMax.logLevel = logLevel;
    }

    static boolean isUrl(String url) {
        // With ignoreCase true, only the first 11 characters are compared.
        return url != null && url.regionMatches(true, 0, "vlessmax://", 0, "vlessmax://".length());
    }

    static Map<String, Object> parse(String url) throws Exception {
        URI uri = new URI(url);
        if (!"vlessmax".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }

        String address = uri.getHost();
        int port = uri.getPort();
        // URI reports -1 when no port is given and a null host when it cannot read the authority
        // as host and port. Both cases give null.
        if (address == null || port <= 0) {
            return null;
        }

        // The raw fragment is decoded by URLDecoder, so #My%20Node or #My+Node gives My Node.
        // Without a fragment the remark is VLESSMAX.
        String remark = uri.getRawFragment() == null
                ? "VLESSMAX"
                : URLDecoder.decode(uri.getRawFragment(), StandardCharsets.UTF_8.name());

        return VPNParser.parse(
                logLevel,
                true,
                true,
                remark,
                address,
                port,
                "vlessmax"
        );
    }
}
