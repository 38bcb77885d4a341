// Stand-in for sing-box's libbox (not served by any registry here): TunOptions read from a tun inbound of a sing-box config.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class TunInbound implements TunOptions {
    private static final int DEFAULT_MTU = 9000;
    private static final Pattern PREFIX = Pattern.compile("([0-9.]+|[0-9A-Fa-f.]*:[0-9A-Fa-f:.]*)/([0-9]{1,3})");

    private final int mtu;
    private final boolean autoRoute;
    private final List<RoutePrefix> inet4Address = new ArrayList<>();
    private final List<RoutePrefix> inet6Address = new ArrayList<>();
    private final List<RoutePrefix> inet4RouteAddress = new ArrayList<>();
    private final List<RoutePrefix> inet6RouteAddress = new ArrayList<>();
    private final List<RoutePrefix> inet4RouteExcludeAddress = new ArrayList<>();
    private final List<RoutePrefix> inet6RouteExcludeAddress = new ArrayList<>();
    private final List<String> includePackage;
    private final List<String> excludePackage;

    TunInbound(JSONObject inbound) {
        mtu = inbound.optInt("mtu", DEFAULT_MTU);
        autoRoute = inbound.optBoolean("auto_route");
        addPrefixes(strings(inbound, "address"), inet4Address, inet6Address);
        addPrefixes(strings(inbound, "route_address"), inet4RouteAddress, inet6RouteAddress);
        addPrefixes(strings(inbound, "route_exclude_address"), inet4RouteExcludeAddress, inet6RouteExcludeAddress);
        includePackage = strings(inbound, "include_package");
        excludePackage = strings(inbound, "exclude_package");
    }

    // sing-box accepts a single string wherever it takes a list.
    private static List<String> strings(JSONObject inbound, String key) {
        Object value = inbound.opt(key);
        if (value instanceof String) return Collections.singletonList((String) value);
        List<String> list = new ArrayList<>();
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) list.add(array.optString(i));
        }
        return list;
    }

    private static void addPrefixes(List<String> values, List<RoutePrefix> inet4, List<RoutePrefix> inet6) {
        for (String value : values) {
            Matcher matcher = PREFIX.matcher(value);
            // A value that doesn't match an address/length pair is skipped silently here, unlike
            // sing-box, which refuses a config whose address lists hold an unparsable prefix.
            if (!matcher.matches()) continue;
            String address = matcher.group(1);
            int prefix = Integer.parseInt(matcher.group(2));
            boolean v6 = address.contains(":");
            // A length over 32 for IPv4 or 128 for IPv6 is dropped the same way, where sing-box
            // would reject the config instead.
            if (prefix > (v6 ? 128 : 32)) continue;
            (v6 ? inet6 : inet4).add(new RoutePrefix(address, prefix));
        }
    }

    @Override
    public int getMTU() {
        return mtu;
    }

    @Override
    public RoutePrefixIterator getInet4Address() {
        return new Prefixes(inet4Address);
    }

    @Override
    public RoutePrefixIterator getInet6Address() {
        return new Prefixes(inet6Address);
    }

    @Override
    public boolean getAutoRoute() {
        return autoRoute;
    }

    @Override
    public StringIterator getIncludePackage() {
        return new Strings(includePackage);
    }

    @Override
    public StringIterator getExcludePackage() {
        return new Strings(excludePackage);
    }

    @Override
    public boolean isHTTPProxyEnabled() {
        // This stub always reports no HTTP proxy and ignores the inbound's platform.http_proxy
        // settings, unlike sing-box's libbox, which reads them from there. The server, port and
        // bypass list below are fixed to match.
        return false;
    }

    @Override
    public String getHTTPProxyServer() {
        return "";
    }

    @Override
    public int getHTTPProxyServerPort() {
        return 0;
    }

    @Override
    public StringIterator getHTTPProxyBypassDomain() {
        return new Strings(Collections.emptyList());
    }

    @Override
    public RoutePrefixIterator getInet4RouteAddress() {
        return new Prefixes(inet4RouteAddress);
    }

    @Override
    public RoutePrefixIterator getInet6RouteAddress() {
        return new Prefixes(inet6RouteAddress);
    }

    @Override
    public RoutePrefixIterator getInet4RouteExcludeAddress() {
        return new Prefixes(inet4RouteExcludeAddress);
    }

    @Override
    public RoutePrefixIterator getInet6RouteExcludeAddress() {
        return new Prefixes(inet6RouteExcludeAddress);
    }

    // The exclusions are not subtracted: a range is the route address list as given.
    @Override
    public RoutePrefixIterator getInet4RouteRange() {
        return new Prefixes(inet4RouteAddress);
    }

    @Override
    public RoutePrefixIterator getInet6RouteRange() {
        return new Prefixes(inet6RouteAddress);
    }

    @Override
    public StringIterator getDNSServerAddress() {
        return new Strings(Collections.emptyList());
    }

    private static final class Strings implements StringIterator {
        private final Iterator<String> items;

        Strings(List<String> items) {
            this.items = items.iterator();
        }

        @Override
        public boolean hasNext() {
            return items.hasNext();
        }

        @Override
        public String next() {
            return items.next();
        }
    }

    private static final class Prefixes implements RoutePrefixIterator {
        private final Iterator<RoutePrefix> items;

        Prefixes(List<RoutePrefix> items) {
            this.items = items.iterator();
        }

        @Override
        public boolean hasNext() {
            return items.hasNext();
        }

        @Override
        public RoutePrefix next() {
            return items.next();
        }
    }
}
