/*
 * Drives the invite page from start to finish: it opens the page from the mine menu and reads the
 * invite link back out of the QR bitmap with ZXing. It then checks copying to the clipboard and
 * saving to a MediaStore provider that the test registers. Finally it registers 21 accounts with
 * the code directly over HTTP and checks the record list and the totals. Album records inserts and
 * serves file descriptors, and decode is the QR reader that both the on-screen image and the saved
 * image go through.
 */
package org.vd.dragon.invite

import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.vd.base.MainActivity
import org.vd.base.lib.language
import org.vd.dragon.R
import org.vd.dragon.config.UserConfig
import org.vd.dragon.databinding.FragmentInviteBinding
import org.vd.dragon.find
import org.vd.dragon.idleUntil
import org.vd.dragon.launchApp
import org.vd.dragon.openMineMenu

@RunWith(RobolectricTestRunner::class)
class InviteTest {
    /** The device's photo album (the system's MediaStore): a row per insert, each with its own file. */
    class Album : ContentProvider() {
        /**
         * Rows are keyed by the Uri that insert returns, and the test reads them to check the
         * pending flag and the relative path.
         */
        val rows = mutableMapOf<Uri, ContentValues>()
        private val files = mutableMapOf<Uri, File>()

        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri =
            Uri.withAppendedPath(uri, "${rows.size + 1}").also { rows[it] = ContentValues(values) }
        override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<out String>?): Int =
            rows[uri]?.let { it.putAll(values); 1 } ?: 0
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
            files.getOrPut(uri) { File.createTempFile("album", ".jpg").apply { deleteOnExit() } },
            ParcelFileDescriptor.parseMode(mode),
        )
        /**
         * getValue throws if the Uri was never opened, meaning no file exists for that row.
         */
        fun file(uri: Uri) = files.getValue(uri)
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun getType(uri: Uri) = null
    }

    /** Invite count and reward, the QR code of the link, copy, save to the album; records page by 20. */
    @Test
    fun invitePageAndRecords() {
        // Registered under the MediaStore authority, so the app's album inserts land in this Album
        // instance.
        val album = Robolectric.setupContentProvider(Album::class.java, MediaStore.AUTHORITY)
        val activity = launchApp().get()
        idleUntil { UserConfig.userInfo != null }
        openMineMenu(activity, 2)
        // Waits until the QR view holds a BitmapDrawable, which means the code has been drawn.
        idleUntil { activity.find<FragmentInvite>()?.view?.findViewById<android.widget.ImageView>(R.id.iv_qr_code)?.drawable is BitmapDrawable }
        var page = FragmentInviteBinding.bind(activity.find<FragmentInvite>()!!.requireView())
        val link = decode((page.ivQrCode.drawable as BitmapDrawable).bitmap)
        assertTrue(link, link.startsWith("https://api.vendor.example/page/invite?code="))
        assertEquals("0", page.tvInviteNumber.text.toString())

        page.tvCopy.performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(link, clipboard.primaryClip!!.getItemAt(0).text.toString())

        page.tvSaveAlbum.performClick()
        // The wait ends once any row reads IS_PENDING 0; the next line then requires that exactly
        // one row was inserted.
        idleUntil { album.rows.values.any { it.getAsInteger(MediaStore.Images.Media.IS_PENDING) == 0 } }
        val (saved, row) = album.rows.entries.single().toPair()
        assertEquals("Pictures/Dragon", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        // The saved file is decoded back into a bitmap and must carry the same link as the
        // on-screen code.
        assertEquals(link, decode(album.file(saved).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }))

        // 21 friends sign up with the code; the records show a page of 20, then the 21st.
        repeat(21) { register("friend%04d".format(it), link.substringAfter("code=")) }
        page.tvInviteRecord.performClick()
        idleUntil { records(activity)?.adapter?.itemCount == 21 }
        val list = records(activity)!!
        list.scrollBy(0, 100_000)
        // Scrolling far past the end brings the last row, index 20, into layout. It must show
        // friend0000, the first friend registered, so records run from newest to oldest.
        idleUntil { list.adapter!!.itemCount == 21 && list.findViewHolderForAdapterPosition(20)?.itemView?.findViewById<android.widget.TextView>(R.id.tv_record_name)?.text == "friend0000" }

        activity.onBackPressedDispatcher.onBackPressed()
        idleUntil { activity.find<FragmentInvite>()?.view?.findViewById<android.widget.TextView>(R.id.tv_invite_number)?.text == "21" }
        page = FragmentInviteBinding.bind(activity.find<FragmentInvite>()!!.requireView())
        // 21 invites give 504 hours of reward, which is 24 hours each.
        assertEquals("${language("奖励总时长")}:504 ${language("小时")}", page.tvInviteTime.text.toString())
    }

    private fun records(activity: MainActivity) =
        activity.find<InviteRecordFragment>()?.view?.findViewById<RecyclerView>(R.id.rv_record)

    /**
     * Copies the ARGB pixels into an array for ZXing's luminance source. TRY_HARDER asks the
     * reader to spend more effort finding the code.
     */
    private fun decode(bitmap: Bitmap): String {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true)).text
    }

    private fun register(name: String, code: String) {
        val form = FormBody.Builder().add("username", name).add("password", "password1")
            .add("email", "$name@mail.example").add("invite_code", code).build()
        // Each sign-up posts a form to the register endpoint through a plain OkHttpClient, and the
        // JSON reply must contain a code of 200.
        OkHttpClient().newCall(Request.Builder().url("https://api.vendor.example/miniapi/passport/auth/register").post(form).build())
            .execute().use { val body = it.body!!.string(); assertTrue(body, body.contains("\"code\":200")) }
    }
}
