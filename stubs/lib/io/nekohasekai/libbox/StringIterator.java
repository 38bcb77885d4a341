// Stand-in for sing-box's libbox (not served by any registry here): an iterator over strings.
package io.nekohasekai.libbox;

public interface StringIterator {
    boolean hasNext();

    String next();
}
