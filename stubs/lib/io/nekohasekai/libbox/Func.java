// Stand-in for sing-box's libbox (not served by any registry here): a callback with no arguments.
package io.nekohasekai.libbox;

public interface Func {
    void invoke() throws Exception;
}
