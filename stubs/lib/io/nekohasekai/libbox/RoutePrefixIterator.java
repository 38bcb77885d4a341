// Stand-in for sing-box's libbox (not served by any registry here): an iterator over route prefixes.
package io.nekohasekai.libbox;

public interface RoutePrefixIterator {
    boolean hasNext();

    RoutePrefix next();
}
