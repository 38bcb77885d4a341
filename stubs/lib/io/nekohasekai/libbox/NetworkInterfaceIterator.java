// Stand-in for sing-box's libbox (not served by any registry here): an iterator over network interfaces.
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();

    NetworkInterface next();
}
