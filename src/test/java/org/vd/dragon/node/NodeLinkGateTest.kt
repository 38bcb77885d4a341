/*
 * Checks NodeLinkGate against ApiServer. A node in the free group resolves to a usable link. A
 * node outside that group is refused with reason "biz" and code 403, and an unknown ref is
 * Unavailable. After sessions expire, the same free node fails with 401 and a non-empty message.
 * Outcomes are cast to the expected NodeLinkOutcome subtype, so a different outcome fails the
 * test.
 */
package org.vd.dragon.node

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.vd.dragon.config.UserConfig
import org.vd.dragon.data.ProxyListData
import org.vd.dragon.idleUntil
import org.vd.dragon.launchApp
import org.vd.dragon.proxy.remoteListBlock
import org.vd.dragon.stub.ApiServer

/** A node's ref resolves, through the encrypted frame, to the link the user may use, or to why not. */
@RunWith(RobolectricTestRunner::class)
class NodeLinkGateTest {
    @Test
    fun refsResolveForTheirUserOnly() {
        launchApp()
        // Resolving needs a session, so the test waits for launch to store user info first.
        idleUntil { UserConfig.userInfo != null }
        runBlocking {
            // The node list is fetched inside runBlocking, and nodes are then told apart by
            // whether "free" is among their groups.
            val nodes = remoteListBlock()
            val free = nodes.first { "free" in it.groups }
            val vip = nodes.first { "free" !in it.groups }
            assertTrue(NodeLinkGate.shouldResolve(free))

            val ready = NodeLinkGate.resolve(free, forceRefresh = true) as NodeLinkOutcome.Ready
            assertEquals(free.ref, ready.record.ref)
            assertTrue(NodeLinkGate.canUseUrl(ready.record.url))

            val refused = NodeLinkGate.resolve(vip, forceRefresh = true) as NodeLinkOutcome.Failed
            assertEquals("biz" to 403, refused.reason to refused.code)
            // A ref the server does not know; the second argument is forceRefresh, passed by
            // position.
            assertTrue(NodeLinkGate.resolve(ProxyListData(ref = "gone"), true) is NodeLinkOutcome.Unavailable)

            // Expiring sessions turns the request that succeeded above into a 401 failure.
            ApiServer.expireSessions()
            val expired = NodeLinkGate.resolve(free, forceRefresh = true) as NodeLinkOutcome.Failed
            assertEquals(401, expired.code)
            assertTrue(NodeLinkGate.message(expired).isNotEmpty())
        }
    }
}
