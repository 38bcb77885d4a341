// Stand-in for sing-box's libbox (not served by any registry here): options of a platform bridge.
package io.nekohasekai.libbox;

public final class BridgeOptions {
}
