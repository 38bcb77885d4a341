// Stand-in for sing-box's libbox (not served by any registry here): a user of the platform shell.
package io.nekohasekai.libbox;

public final class PlatformUser {
}
