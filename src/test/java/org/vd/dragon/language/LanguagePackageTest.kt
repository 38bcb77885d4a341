/*
 * Tests the language package path. LanguagePackageStore checks a JSON document against its
 * metadata and installs it, loadActive hands the active document to LanguagePackageRuntime, and
 * language and languageFormat then map source strings to the locale set through AppLanguage. The
 * document helper builds a two-key package whose en-US text for per_day is a parameter, so the
 * placeholder check can be made to fail.
 */
package org.vd.dragon.language

import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.vd.base.lib.AppLanguage
import org.vd.base.lib.language
import org.vd.base.lib.languageFormat

/** A language package is checked, installed, and then answers the app's lookups. */
@RunWith(RobolectricTestRunner::class)
class LanguagePackageTest {
    /**
     * These must match supported_locales in the document, or the metadata and the document
     * disagree.
     */
    private val locales = listOf("zh-CN", "en-US", "fa-IR")

    // vip_member is the served package's key too: a package the app installed earlier in this JVM is replaced, not shadowed.
    private fun document(version: String, perDay: String) = """
        {"package_version":"$version","schema_version":2,"default_locale":"zh-CN","supported_locales":["zh-CN","en-US","fa-IR"],
         "translations":[
          {"key":"vip_member","source":"mine","zh-CN":"VIP会员","en-US":"VIP member","fa-IR":"عضویت VIP"},
          {"key":"per_day","source":"pay","zh-CN":"折合USD%s/天","en-US":"$perDay","fa-IR":"روزانه %s دلار"}]}
    """.trimIndent()

    /**
     * The version here must agree with package_version in the document; the last refused case
     * shows the mismatch reason.
     */
    private fun meta(version: String) =
        LanguagePackageMeta("android", version, 2, "/p/$version", "zh-CN", locales)

    @Test
    fun installedPackageAnswersLookups() {
        val context = RuntimeEnvironment.getApplication()
        val store = LanguagePackageStore(context)
        val installed = store.install(document("1.0.2", "USD %s a day").toByteArray(), meta("1.0.2"))
        assertTrue(installed is LanguagePackageResult.Ok<*>)

        // Installing alone does not change lookups: the active document must also be applied to
        // the runtime.
        LanguagePackageRuntime.applyDocument(store.loadActive()!!)
        AppLanguage.updateLang("en-US")
        // Lookups are keyed by the zh-CN source text, so the same call answers the English text
        // under en-US and the source itself under zh-CN.
        assertEquals("VIP member", language("VIP会员"))
        // The %s in the translated text is filled with the argument, giving USD 0.40 a day.
        assertEquals("USD 0.40 a day", languageFormat("折合USD%s/天", "0.40"))
        AppLanguage.updateLang("zh-CN")
        assertEquals("VIP会员", language("VIP会员"))
    }

    @Test
    fun mismatchedPlaceholdersAndOlderVersionsAreRefused() {
        val context = RuntimeEnvironment.getApplication()
        val store = LanguagePackageStore(File(context.filesDir, "language"))
        val broken = store.install(document("1.0.3", "USD a day").toByteArray(), meta("1.0.3"))
        // The en-US text has no %s while zh-CN has one, so install refuses the package and no
        // version becomes active.
        assertTrue(broken is LanguagePackageResult.Err && broken.reason.startsWith("placeholder mismatch"))
        assertEquals(null, store.activeVersion())

        // Versions compare numerically part by part, so 1.0.10 is above 1.0.9 even though it sorts
        // lower as text.
        assertTrue(LanguagePackage.compareVersion("1.0.10", "1.0.9") > 0)
        assertTrue(LanguagePackage.compareVersion("1.0.1", "1.0.2") < 0)
    }

    @Test
    fun badDocumentsAreRefusedAndNothingIsActivated() {
        val store = LanguagePackageStore(RuntimeEnvironment.getApplication())
        val good = document("1.0.3", "USD %s a day")
        val refused = mapOf(
            good.replace("\"fa-IR\":\"عضویت VIP\"", "\"fa-IR\":\"\"") to "key vip_member missing fa-IR",
            good.replace("\"key\":\"per_day\"", "\"key\":\"vip_member\"") to "duplicate key: vip_member",
            good.replace("\"default_locale\":\"zh-CN\"", "\"default_locale\":\"de-DE\"") to "default_locale not in supported_locales",
            good.replace("\"schema_version\":2", "\"schema_version\":3") to "unsupported schema_version 3",
            document("1.0.4", "USD %s a day") to "package_version mismatch",
        )
        // Each bad document is installed against 1.0.3 metadata and must fail with exactly its
        // mapped reason; the last one differs only by carrying 1.0.4 as its own version.
        for ((doc, reason) in refused) {
            assertEquals(reason, (store.install(doc.toByteArray(), meta("1.0.3")) as LanguagePackageResult.Err).reason)
        }
        assertEquals(null, store.activeVersion())
    }
}
