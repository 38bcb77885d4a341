/*
 * Turns share links and subscription payloads into V2Ray-style config maps with log, routing,
 * inbound, outbound, DNS and policy sections. parse(String) picks a scheme parser by prefix. Each
 * scheme parser pulls out the remark, address and port and calls the builder parse(...), which
 * calls GetRouting. parseSubscription either fetches an http(s) body or takes a single link, then
 * base64-decodes a body and feeds each line back through parse(String). Routing is built from
 * shared static state: the region flags, __repatriate__, __router__ and the six domain/IP lists.
 * That state must be set before a config is built, because each config gets its routing at build
 * time.
 */
package org.vd.dragon.vpn;

import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VPNParser {
    private final static String TAG = "vApp";

    /**
     * setGlobalEnable sets these three together. The geosite and geoip flags decide which region
     * rules GetRouting adds and whether it ends with a catch-all proxy rule.
     */
    static boolean __global_geosite_enable__;
    static boolean __global_geoip_enable__;
    static boolean __global_enable__;

    /**
     * JSON array text of objects with string keys type, method and content. GetRouting reparses it
     * on every call, and while it is null the lists already stored stay in use.
     */
    static String __router__;

    /**
     * Stores the inverse of its argument. setGlobalEnable(true) clears all three flags, so
     * GetRouting proxies every port with domainStrategy AsIs. setGlobalEnable(false) sets them,
     * and region rules replace the catch-all.
     */
    static void setGlobalEnable(boolean global_enable) {
        __global_geosite_enable__ = !global_enable;
        __global_geoip_enable__ = !global_enable;
        __global_enable__ = !global_enable;
    }

    /**
     * When false, geosite:cn and geoip:cn go direct and geolocation-!cn goes proxy; when true
     * those tags swap.
     */
    static boolean __repatriate__;

    /**
     * Each of the five parsers listed keeps its own copy of the level and passes it to the builder
     * for every config it makes.
     */
    static void setLogLevel(String log_level) {
        VPNParserTrojan.setLogLevel(log_level);
        VPNParserVless.setLogLevel(log_level);
        VPNParserVmess.setLogLevel(log_level);
        VPNParserShadowsocks.setLogLevel(log_level);
        VPNParserVlessMax.setLogLevel(log_level);
    }

    /**
     * GetRouting replaces all six lists together, and only after a clean parse of __router__. It
     * emits a rule only for a list that is non-null and non-empty.
     */
    static List<String> __proxyDomainList__;
    static List<String> __directDomainList__;
    static List<String> __blockDomainList__;

    static List<String> __proxyIPList__;
    static List<String> __directIPList__;
    static List<String> __blockIPList__;

    /**
     * Loopback ports for the HTTP and SOCKS inbounds, read through http_proxy_port and
     * socks_proxy_port.
     */
    static int __http_proxy_port__ = 10809;
    static int __socks_proxy_port__ = 10880;

    /**
     * Assembles one config map; the first outbound is an empty map, so callers must fill it before
     * use, and remark, address, port and protocol (key "xx") are stored at top level as metadata alongside the
     * config sections.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> parse(
            String log_level,
            boolean http_proxy_enable,
            boolean socks_proxy_enable,
            String remark, String address, int port,
            String protocol) {
        HashMap<String, Object> config = new HashMap<>();

        // log
        Map<String, String> conf_log = new HashMap<>();
        conf_log.put("loglevel", log_level);
        config.put("log", conf_log);

        // routing
        config.put("routing", GetRouting());

        // inbounds
        List<Object> conf_inbounds = new ArrayList<>();
        // The routing section above came from GetRouting at this moment, which may also have
        // replaced the six shared lists. Inbounds stays empty when both proxy flags are false.
        config.put("inbounds", conf_inbounds);

        // The empty stats section goes with the two policy flags set below, which ask for uplink
        // and downlink counters per outbound.
        config.put("stats", new HashMap<String, Object>());

        // policy
        Map<String, Object> policy = new HashMap<>();
        config.put("policy", policy);

        Map<String, Object> system = new HashMap<>();
        policy.put("system", system);

        system.put("statsOutboundUplink", true);
        system.put("statsOutboundDownlink", true);


        // HTTP inbound listens only on loopback at http_proxy_port(), tagged http.
        if (http_proxy_enable) {
            Map<String, Object> conf_inbound = new HashMap<>();
            conf_inbound.put("listen", "127.0.0.1");
            conf_inbound.put("protocol", "http");
            Map<String, Object> conf_proxy_settings = new HashMap<>();
            conf_proxy_settings.put("userLevel", 8);
            conf_inbound.put("settings", conf_proxy_settings);
            conf_inbound.put("tag", "http");
            conf_inbound.put("port", http_proxy_port());
            conf_inbounds.add(conf_inbound);
        }

        // SOCKS inbound: loopback only, no authentication, UDP allowed, and sniffing that takes
        // the destination from HTTP and TLS traffic.
        if (socks_proxy_enable) {

            Map<String, Object> conf_inbound_2 = new HashMap<>();
            conf_inbound_2.put("listen", "127.0.0.1");
            conf_inbound_2.put("protocol", "socks");

            Map<String, Object> proxy_settings_2 = new HashMap<>();
            proxy_settings_2.put("auth", "noauth");

            proxy_settings_2.put("udp", true);

            conf_inbound_2.put("settings", proxy_settings_2);
            conf_inbound_2.put("tag", "socks");
            conf_inbound_2.put("port", socks_proxy_port());
            Map<String, Object> sniffingObj = new HashMap<>();
            conf_inbound_2.put("sniffing", sniffingObj);
            sniffingObj.put("enabled", true);
            List<String> destOverride = new ArrayList<>();
            destOverride.add("http");
            destOverride.add("tls");
            sniffingObj.put("destOverride", destOverride);

            conf_inbounds.add(conf_inbound_2);
        }


        List<Object> conf_outbounds = new ArrayList<>();
        config.put("outbounds", conf_outbounds);

        // placeholder for the proxy outbound, left empty here
        Map<String, Object> conf_proxy = new HashMap<>();

        // The empty map sits at index 0 of outbounds, and direct, block and dns-out follow at
        // indexes 1 to 3. None of these carries the proxy tag that routing rules point to.
        conf_outbounds.add(conf_proxy);

        Map<String, Object> conf_out_direct = new HashMap<>();
        conf_out_direct.put("tag", "direct");
        conf_out_direct.put("protocol", "freedom");

        conf_outbounds.add(conf_out_direct);

        Map<String, Object> out_direct_block = new HashMap<>();
        out_direct_block.put("tag", "block");
        out_direct_block.put("protocol", "blackhole");

        Map<String, Object> out_direct_blockSettings = new HashMap<>();
        out_direct_block.put("settings", out_direct_blockSettings);
        Map<String, Object> out_direct_blockResponse = new HashMap<>();
        out_direct_blockResponse.put("type", "http");
        out_direct_blockSettings.put("response", out_direct_blockResponse);

        conf_outbounds.add(out_direct_block);

        // dns-out is the target of the first routing rule, which catches port 53 traffic to
        // 1.1.1.1.
        Map<String, Object> conf_dns_out = new HashMap<>();
        conf_dns_out.put("tag", "dns-out");
        conf_dns_out.put("protocol", "dns");

        conf_outbounds.add(conf_dns_out);

        Map<String, Object> conf_dns = new HashMap<>();
        List<Object> dns_servers = new ArrayList<>();
        conf_dns.put("servers", dns_servers);
        dns_servers.add("tcp://8.8.8.8:53");

        config.put("dns", conf_dns);

        // Metadata beside the config sections. The remark may be empty, and "xx" holds the
        // protocol string the scheme parser passed, such as vmess or ss.
        config.put("remark", remark);
        config.put("address", address);
        config.put("port", port);
        config.put("xx", protocol);

        return config;
    }

    static public Map<String, Object> parse(String url) {
        try {
            if (url.startsWith("vmess://")) {
                return VPNParserVmess.parseVMESS(url);
            } else if (url.startsWith("vless://")) {
                return VPNParserVless.parseVLESS(url);
            } else if (VPNParserVlessMax.isUrl(url)) {
                return VPNParserVlessMax.parse(url);
            } else if (url.startsWith("ss://") || url.startsWith("shadowsocks://")) {
                return VPNParserShadowsocks.parseSS(url);
            } else if (url.startsWith("trojan://")) {
                return VPNParserTrojan.parseTrojan(url);
            } else if (url.startsWith("niuniu://")) {
                return VPNParserApp.parseApp(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Takes three kinds of input. A URL starting with http (https included) has its fetched body
     * decoded below. A single link of a known scheme comes back as a one-element list. Anything
     * else is itself treated as the base64 body, and niuniu links are not matched here.
     */
    static public List<Map<String, Object>> parseSubscription(String url) {


        if (url.startsWith("http")) {
            // From here on, url holds the fetched subscription text rather than an address.
            url = NetworkManager.GET(url);
        }else {
            try {
                if (url.startsWith("vmess://")) {
                    return Collections.singletonList(VPNParserVmess.parseVMESS(url));
                } else if (url.startsWith("vless://")) {
                    return Collections.singletonList(VPNParserVless.parseVLESS(url));
                } else if (VPNParserVlessMax.isUrl(url)) {
                    return Collections.singletonList(VPNParserVlessMax.parse(url));
                } else if (url.startsWith("ss://") || url.startsWith("shadowsocks://")) {
                    return Collections.singletonList(VPNParserShadowsocks.parseSS(url));
                } else if (url.startsWith("trojan://")) {
                    return Collections.singletonList(VPNParserTrojan.parseTrojan(url));
                }
            } catch (Exception e) {
                // After a parser exception, the input falls through to the base64 path below.
                Log.i(TAG, "parse exception:" + e);
            }
        }

        if (Utils.isEmpty(url))
            return null;

        String content = null;

        // The whole body must be base64; a body of plain links, or a link that fell through above,
        // gives null here, and a body with no recognised first line gives null below.
        byte[] decoded;
        try {
            decoded = Base64.decode(url, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (decoded != null) {
            content = new String(decoded);
        }

        if (content == null) {
            return null;
        }

        // Splits on newline only. Empty or unrecognised lines get null from parse(String) and are
        // dropped in the loop.
        String[] lines = content.split("\n");

        if (lines.length == 0)
            return null;

        boolean knownScheme = lines[0].startsWith("vmess")
                || lines[0].startsWith("vless")
                || lines[0].startsWith("ss")
                || lines[0].startsWith("trojan");

        if (!knownScheme)
            return null;


        // Once past the checks above, the result is never null but may be empty if every line
        // failed.
        List<Map<String, Object>> configs = new ArrayList<>();
        for (String line : lines) {
            Map<String, Object> detail = VPNParser.parse(line);
            if (detail != null) {
                configs.add(detail);
            }
        }

        return configs;
    }

    /**
     * Rules are appended in a fixed order: DNS, user domains, user IPs, region rules, then an
     * optional catch-all. The router tries them in list order, so an earlier rule wins over a
     * later one.
     */
    public static HashMap<String, Object> GetRouting() {
        HashMap<String, Object> routingObj = new HashMap<>();
        List<Object> rules = new ArrayList<>();


        if (__router__ != null) {
            try {
                JSONArray jarr = new JSONArray(__router__);

                List<String> domainListProxy = new ArrayList<>();
                List<String> domainListDirect = new ArrayList<>();
                List<String> domainListBlock = new ArrayList<>();

                List<String> ipListProxy = new ArrayList<>();
                List<String> ipListDirect = new ArrayList<>();
                List<String> ipListBlock = new ArrayList<>();

                for (int index = 0; index < jarr.length(); index++) {
                    JSONObject jobj_item = jarr.getJSONObject(index);
                    String type = jobj_item.getString("type");
                    String method = jobj_item.getString("method");
                    String content = jobj_item.getString("content");

                    if (type.equals("domain")) {
                        if (method.equals("proxy")) {
                            domainListProxy.add(content);
                        } else if (method.equals("block")) {
                            domainListBlock.add(content);
                        } else {
                            domainListDirect.add(content);
                        }
                    } else {
                        if (method.equals("proxy")) {
                            ipListProxy.add(content);
                        } else if (method.equals("block")) {
                            ipListBlock.add(content);
                        } else {
                            ipListDirect.add(content);
                        }
                    }
                }

                // Assigned only after the loop finishes, so a bad entry leaves all six lists as
                // they were. These are new list objects, so configs built earlier keep their old
                // lists.
                __proxyDomainList__ = domainListProxy;
                __directDomainList__ = domainListDirect;
                __blockDomainList__ = domainListBlock;

                __proxyIPList__ = ipListProxy;
                __directIPList__ = ipListDirect;
                __blockIPList__ = ipListBlock;

            } catch (JSONException ex) {
                Log.i(TAG, "Router is invalid:" + __router__);
            }
        }


        {
            // dns/domain/ip
            Map<String, Object> conf_dns = new HashMap<>();
            conf_dns.put("type", "field");
            conf_dns.put("ip", "1.1.1.1");
            conf_dns.put("port", 53);

            conf_dns.put("outboundTag", "dns-out");
            rules.add(conf_dns);
        }


        // User domain and IP rules come before the region rules, so a user entry overrides
        // geosite/geoip matching.
        if (__proxyDomainList__ != null && !__proxyDomainList__.isEmpty()) {
            Map<String, Object> conf_domain_proxy = new HashMap<>();
            conf_domain_proxy.put("type", "field");
            conf_domain_proxy.put("domain", __proxyDomainList__);
            conf_domain_proxy.put("outboundTag", "proxy");
            rules.add(conf_domain_proxy);
        }

        if (__directDomainList__ != null && !__directDomainList__.isEmpty()) {
            Map<String, Object> conf_domain_direct = new HashMap<>();
            conf_domain_direct.put("type", "field");
            conf_domain_direct.put("domain", __directDomainList__);
            conf_domain_direct.put("outboundTag", "direct");
            rules.add(conf_domain_direct);
        }

        if (__blockDomainList__ != null && !__blockDomainList__.isEmpty()) {
            Map<String, Object> conf_domain_block = new HashMap<>();
            conf_domain_block.put("type", "field");
            conf_domain_block.put("domain", __blockDomainList__);
            conf_domain_block.put("outboundTag", "block");
            rules.add(conf_domain_block);
        }


        // IP rules run block, direct, proxy, while the domain rules above run proxy, direct,
        // block.
        if (__blockIPList__ != null && !__blockIPList__.isEmpty()) {
            Map<String, Object> conf_ip_block = new HashMap<>();
            conf_ip_block.put("type", "field");
            conf_ip_block.put("ip", __blockIPList__);
            conf_ip_block.put("outboundTag", "block");
            rules.add(conf_ip_block);
        }


        if (__directIPList__ != null && !__directIPList__.isEmpty()) {
            Map<String, Object> conf_global_ip_direct = new HashMap<>();
            conf_global_ip_direct.put("type", "field");
            conf_global_ip_direct.put("ip", __directIPList__);
            conf_global_ip_direct.put("outboundTag", "direct");
            rules.add(conf_global_ip_direct);
        }


        if (__proxyIPList__ != null && !__proxyIPList__.isEmpty()) {
            Map<String, Object> conf_global_ip_proxy = new HashMap<>();
            conf_global_ip_proxy.put("type", "field");
            conf_global_ip_proxy.put("ip", __proxyIPList__);
            conf_global_ip_proxy.put("outboundTag", "proxy");
            rules.add(conf_global_ip_proxy);
        }


        // Example with setGlobalEnable(false) and __repatriate__ false: geosite:cn direct,
        // geoip:private direct, geoip:cn direct, geolocation-!cn proxy, no catch-all, and
        // domainStrategy IPIfNonMatch.
        if (__global_geosite_enable__) {
            {
                Map<String, Object> conf_geosite_cn = new HashMap<>();
                conf_geosite_cn.put("type", "field");
                conf_geosite_cn.put("domain", new String[]{"geosite:cn"});

                if (!__repatriate__) {
                    conf_geosite_cn.put("outboundTag", "direct");
                } else {
                    conf_geosite_cn.put("outboundTag", "proxy");
                }

                rules.add(conf_geosite_cn);
            }
        }


        if (__global_geoip_enable__) {
            {
                Map<String, Object> conf_global_geoip_local = new HashMap<>();
                conf_global_geoip_local.put("type", "field");
                // Private addresses go direct whatever __repatriate__ holds.
                conf_global_geoip_local.put("ip", new String[]{"geoip:private"});
                conf_global_geoip_local.put("outboundTag", "direct");
                rules.add(conf_global_geoip_local);
            }


            {
                Map<String, Object> conf_global_geoip_cn = new HashMap<>();
                conf_global_geoip_cn.put("type", "field");
                conf_global_geoip_cn.put("ip", new String[]{"geoip:cn"});
                if (!__repatriate__) {
                    conf_global_geoip_cn.put("outboundTag", "direct");
                } else {
                    conf_global_geoip_cn.put("outboundTag", "proxy");
                }
                rules.add(conf_global_geoip_cn);
            }
        }


        // Its tag is always the opposite of the cn rules' tag.
        if (__global_geoip_enable__ || __global_geosite_enable__) {
            Map<String, Object> conf_domain_nocn = new HashMap<>();
            conf_domain_nocn.put("type", "field");
            conf_domain_nocn.put("domain", new String[]{"geosite:geolocation-!cn"});
            if (!__repatriate__) {
                conf_domain_nocn.put("outboundTag", "proxy");
            } else {
                conf_domain_nocn.put("outboundTag", "direct");
            }
            rules.add(conf_domain_nocn);
        }


        // With both region flags off, every port from 0 to 65535 goes to proxy, so anything the
        // DNS or user rules miss is proxied.
        if (__global_geoip_enable__ || __global_geosite_enable__) {
        } else {
            Map<String, Object> conf_domain = new HashMap<>();
            conf_domain.put("type", "field");
            conf_domain.put("port", "0-65535");
            conf_domain.put("outboundTag", "proxy");
            rules.add(conf_domain);
        }

        // IPIfNonMatch lets a domain that matched no domain rule be resolved and checked against
        // IP rules such as geoip:cn. With the catch-all in place, AsIs needs no resolution.
        if (__global_geoip_enable__ || __global_geosite_enable__) {
            routingObj.put("domainStrategy", "IPIfNonMatch");
        } else {
            routingObj.put("domainStrategy", "AsIs");
        }



        routingObj.put("rules", rules);

        return routingObj;
    }


    public static int http_proxy_port() {
        return __http_proxy_port__;
    }

    public static int socks_proxy_port() {
        return __socks_proxy_port__;
    }
}
