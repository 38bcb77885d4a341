// Stand-in for sing-box's libbox (not served by any registry here): a platform shell session.
package io.nekohasekai.libbox;

public interface ShellSession {
}
