package org.vd.dragon.vpn

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import com.aldavio.net.okhttp.SimHttpBuilder
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Small network helpers: the device id line, form parameters and the VPN traffic flow. */
@RunWith(RobolectricTestRunner::class)
class NetHelpersTest {
    /** Without the phone-state right (Android 10 and later) or a Bluetooth adapter, those ids come out empty. */
    @Test
    fun deviceIdLeavesOutWhatTheDeviceWithholds() {
        // Without the phone-state right, the shadow withholds the ids gated by it.
        val app = RuntimeEnvironment.getApplication()
        val phone = shadowOf(app.getSystemService(TelephonyManager::class.java))
        phone.setReadPhoneStatePermission(false)
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        try {
            // The id is four fields joined by "||". The withheld ones come out as empty strings
            // rather than being dropped, so the count stays 4.
            val fields = Utils.UUID(app).split("||")
            assertEquals(4, fields.size)
            assertEquals("" to "", fields[0] to fields[3])
        } finally {
            // These are restored in finally, so a failed assertion also leaves the defaults in
            // place.
            phone.setReadPhoneStatePermission(true)
            ShadowBluetoothAdapter.setIsBluetoothSupported(true)
        }
    }

    /** Form values are URL-encoded, so an ampersand, equals sign, space or Chinese text stays one value. */
    @Test
    fun formParametersAreEncoded() {
        val form = SimHttpBuilder().apply { put("q", "a&b=c d"); put("name", "日本") }
        // Each value is percent-encoded as UTF-8: "&" becomes %26, "=" becomes %3D, a space
        // becomes "+", and 日本 becomes the six bytes E6 97 A5 E6 9C AC. Pairs are joined by "&" in
        // the order they were put.
        assertEquals("q=a%26b%3Dc+d&name=%E6%97%A5%E6%9C%AC", form.buildRequestParams())
    }

    /** Collecting the traffic flow listens for the VPN network and samples once it is up. */
    @Test
    fun trafficFlowSamplesWhileAVpnIsUp() = runBlocking {
        val monitor = Robolectric.buildService(VpnTrafficMonitor::class.java).create().get()
        @Suppress("UNCHECKED_CAST")
        val flow = VpnTrafficMonitor::class.java.getDeclaredField("trafficFlow").apply { isAccessible = true }.get(monitor) as Flow<Map<String, Long>>
        // The flow registers its network callback only once collected, so collection starts before
        // any network is reported.
        val sample = async { flow.first() }
        val manager = shadowOf(monitor.getSystemService(ConnectivityManager::class.java))
        // The 5-second cap makes a flow that never emits fail the test instead of hanging it.
        withTimeout(5_000) {
            // runBlocking has one thread, so yield lets the async collector run until it has
            // registered.
            while (manager.networkCallbacks.isEmpty()) yield()
            val vpn = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN) }
            // Every registered callback is told about a network whose capabilities include VPN
            // transport.
            manager.networkCallbacks.forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(7), vpn) }
            assertEquals(setOf("rxBytes", "txBytes", "tcpPackets"), sample.await().keys)
        }
    }
}
