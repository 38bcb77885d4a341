package org.vd.dragon.vpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The host's tun: the builder keeps the addresses, routes and DNS servers given to it (the framework parses
 * them with an Android-only InetAddress method), and establish() gives a descriptor (a file in the cache),
 * as the system does for a consented VPN.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** "address/prefix" of the last tun's addresses. */
    public static final List<String> addresses = new ArrayList<>();

    /**
     * This is the builder this shadow is attached to. It is returned so the app's chained builder
     * calls keep working.
     */
    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    /**
     * Routes and DNS servers are accepted and dropped.
     */
    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Each tun is a new empty file in the cache directory. Reads from it hit end of stream at
        // once, and writes land in the file.
        File tun = File.createTempFile("tun", null, RuntimeEnvironment.getApplication().getCacheDir());
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
