/*
 * Writes login, device, language, proxy and app-route settings through the config objects while
 * MMKV is rooted in one directory. It then copies that directory, re-roots MMKV at the copy and
 * reads every value back through the same objects. A logout is checked the same way through a
 * third copy.
 */
package org.vd.dragon.config

import org.robolectric.RuntimeEnvironment
import com.aldavio.base.mmkv.initMMKV
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.vd.dragon.data.LoginInfo
import org.vd.dragon.vpn.approute.AppRouteStore
import sim.v.core.config.ProxyConfig

/** Config kept in MMKV outlives its store instance: a new instance over the same files reads it back. */
@RunWith(RobolectricTestRunner::class)
class ConfigStoreTest {
    @Test
    fun valuesAreReadBackByANewStoreInstance() {
        val context = RuntimeEnvironment.getApplication()
        val first = File(context.filesDir, "first").path
        initMMKV(context) { it.rootPath = first }
        UserConfig.login(LoginInfo("auth-1", "token-1"))
        AppConfig.deviceToken = "device-1"
        AppConfig.setAppLang("fa-IR")
        ProxyConfig.setProxyModeRule(true)
        // The input has padding, a duplicate and an empty entry, and it must read back as the
        // trimmed, de-duplicated set of a.app and b.app.
        AppRouteStore.saveDirect(listOf(" b.app ", "a.app", "b.app", ""))

        val second = File(context.filesDir, "second")
        // Because the files are copied and MMKV is re-initialised on the copy, the reads can only
        // come from what was written to disk under the first root.
        File(first).copyRecursively(second)
        initMMKV(context) { it.rootPath = second.path }
        assertEquals("auth-1", UserConfig.auth())
        assertEquals("token-1", UserConfig.token())
        assertTrue(UserConfig.isLogin())
        assertEquals("device-1", AppConfig.deviceToken)
        assertEquals("fa-IR", AppConfig.currentLang())
        assertTrue(ProxyConfig.getProxyModeRule())
        assertEquals(setOf("a.app", "b.app"), AppRouteStore.directPackages())

        UserConfig.logout()
        val third = File(context.filesDir, "third")
        second.copyRecursively(third)
        initMMKV(context) { it.rootPath = third.path }
        assertEquals("", UserConfig.auth())
    }
}
