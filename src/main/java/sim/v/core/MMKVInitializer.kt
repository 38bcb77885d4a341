/*
 * Used as a builder callback: sets an MMKV crypt key from the app signature and a root path named
 * mmName under filesDir, then removes filesDir/mmkv.
 */
package sim.v.core

import android.content.Context
import com.aldavio.base.func.APKTools
import com.aldavio.base.mmkv.MMKVBuilder
import java.io.File

internal class MMKVInitializer(private val context: Context, private val mmName: String) : (MMKVBuilder) -> Unit {
    override fun invoke(builder: MMKVBuilder) {
        // slice(0..15) keeps the first 16 characters, so a shorter signature string throws.
        builder.defCryptKey = APKTools.getSignature(context).slice(0..15)
        builder.rootPath = File(context.filesDir, mmName).absolutePath

        // 删除 filesDir 下的 mmkv
        File(context.filesDir, "mmkv").deleteRecursively()
    }
}
