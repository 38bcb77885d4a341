package sim.v.core.libs

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/** Node latency as the time a TCP connect to the node takes. */
object XRayProxyTest {
    const val TIMEOUT_MS = 3000
    /**
     * A connect that succeeds takes about TIMEOUT_MS at most, so 65535 never looks like a measured
     * delay.
     */
    const val FAILED = 65535L

    /**
     * Connects to each (name, address, port) at once and returns name to milliseconds, or
     * [FAILED] when the connect fails or times out.
     */
    suspend fun testDelay(nodes: List<Triple<String, String, Int>>): Map<String, Long> = withContext(Dispatchers.IO) {
        coroutineScope {
            // All connects run at once on IO threads; a duplicate name keeps only the last result
            // in the map.
            nodes.map { (name, address, port) -> async { name to connectTime(address, port) } }.awaitAll().toMap()
        }
    }

    private fun connectTime(address: String, port: Int): Long = try {
        Socket().use { socket ->
            val start = System.nanoTime()
            // InetSocketAddress looks up the host after start was taken, so lookup time counts in
            // the delay; an unknown host ends in FAILED.
            socket.connect(InetSocketAddress(address, port), TIMEOUT_MS)
            (System.nanoTime() - start) / 1_000_000
        }
    } catch (e: Exception) {
        FAILED
    }
}
