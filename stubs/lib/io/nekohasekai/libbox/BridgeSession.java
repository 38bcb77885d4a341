// Stand-in for sing-box's libbox (not served by any registry here): a platform bridge session.
package io.nekohasekai.libbox;

public interface BridgeSession {
}
