// Stand-in for sing-box's libbox (not served by any registry here): receives neighbor updates (the stand-in sends none).
package io.nekohasekai.libbox;

public interface NeighborUpdateListener {
}
