// Stand-in for sing-box's libbox (not served by any registry here): service overrides, none of which the stand-in applies.
package io.nekohasekai.libbox;

public final class OverrideOptions {
}
