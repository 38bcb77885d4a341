/*
 * Inflates every binding class named by the files in the databinding source folder inside a
 * Robolectric activity. Each failure is collected as "name: cause" and the list is asserted empty,
 * so one run reports every broken layout.
 */
package org.vd.dragon

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import org.robolectric.Robolectric
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.vd.dragon.databinding.LayoutNavigationBinding

/** Every binding class inflates its layout and finds each view it declares (bind throws if not). */
@RunWith(RobolectricTestRunner::class)
class BindingsTest {
    @Test
    fun everyBindingInflatesItsLayout() {
        val context = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val inflater = context.layoutInflater
        // The folder is read relative to the working directory; list() is null when it is missing,
        // and the !! then throws. Reflection wraps errors, so cause gives the real one.
        val failed = File("src/main/java/org/vd/dragon/databinding").list()!!.map { it.removeSuffix(".java") }.mapNotNull { name ->
            runCatching {
                val type = Class.forName("org.vd.dragon.databinding.$name")
                // This binding is inflated directly with its two-argument inflate, not by
                // reflection.
                if (type == LayoutNavigationBinding::class.java) {
                    LayoutNavigationBinding.inflate(inflater, FrameLayout(context))
                } else {
                    // Calls the static inflate(LayoutInflater, ViewGroup, boolean) with no
                    // receiver and attachToParent false.
                    type.getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.javaPrimitiveType)
                        .invoke(null, inflater, FrameLayout(context), false)
                }
            }.exceptionOrNull()?.let { "$name: ${it.cause ?: it}" }
        }
        // Comparing with an empty list puts every failure into the assertion message.
        assertEquals(emptyList<String>(), failed)
    }
}
