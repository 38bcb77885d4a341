package org.vd.dragon

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.vd.dragon.config.UserConfig
import org.vd.dragon.home.HomeFragment

/**
 * The start (README): the host launches the manifest's launcher activity with the stand-ins up,
 * lets the splash pass, prints the texts on the screen and saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Start {
    @Test
    fun start() {
        val activity = launchApp().get()
        idleUntil { activity.find<HomeFragment>() != null && UserConfig.userInfo != null }
        // A second more, so the answers already on their way (notices, the node list) are shown too.
        val settled = System.currentTimeMillis() + 1_000
        // idleUntil keeps running the looper, so replies still in flight are handled during this
        // second.
        idleUntil { System.currentTimeMillis() > settled }
        val root = activity.window.decorView
        texts(root).forEach { println(it) }
        // Sized from the qualifiers: 411x891 dp at xhdpi (2x) is about 822x1782 px.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // NATIVE graphics mode makes draw produce real pixels.
        root.draw(Canvas(shot))
        // The target directory must already exist.
        File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start.png")
    }

    private fun texts(view: View): List<String> = when {
        // Hidden views and everything under them are skipped, whether GONE or INVISIBLE.
        view.visibility != View.VISIBLE -> emptyList()
        // Any TextView subclass counts, buttons included; blank texts are dropped.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
