// Stand-in for sing-box's libbox (not served by any registry here): a notification the core asks the platform to show.
package io.nekohasekai.libbox;

public final class Notification {
}
