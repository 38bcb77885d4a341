package org.vd.dragon.vpn;

import android.net.TrafficStats;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's per-app traffic counters (Robolectric's report none): bytes the test says the app moved. */
@Implements(TrafficStats.class)
public class ShadowUidTraffic {
    /**
     * The uid is ignored, so every app reports the same counts. volatile makes values set by the
     * test visible to other threads.
     */
    public static volatile long rxBytes;
    public static volatile long txBytes;

    @Implementation
    protected static long getUidRxBytes(int uid) {
        return rxBytes;
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        return txBytes;
    }
}
