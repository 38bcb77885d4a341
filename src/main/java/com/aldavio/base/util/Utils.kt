/*
 * Assorted helpers: clipboard copy, the device's Android ID, a builder for styled text and a
 * suspending wrapper for activity results. SpannableHelper.Builder tracks where the last text
 * piece began, so spans cover only that piece. launchActivityForResult registers a one-off
 * launcher under a random key, launches it and resumes the coroutine with the result.
 */
package com.aldavio.base.util

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.provider.Settings
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.fragment.app.FragmentActivity
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object CopyUtils {
    fun copy(context: Context, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The text doubles as the clip label.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
    }
}

object SimDevices {
    @SuppressLint("HardwareIds")
    fun androidId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
}

/**
 * Builds styled text piece by piece: color, size and click style the text added last.
 */
class SpannableHelper {
    class Builder {
        private val text = SpannableStringBuilder()
        private var start = 0

        fun text(value: CharSequence) = apply {
            // Spans added after this call run from here to the end, e.g. after "ab" then "cd",
            // start is 2.
            start = text.length
            text.append(value)
        }

        fun color(color: Int) = span(ForegroundColorSpan(color))

        /** Size in px. */
        fun size(px: Int) = span(AbsoluteSizeSpan(px))

        fun click(onClick: () -> Unit) = span(object : ClickableSpan() {
            override fun onClick(widget: View) = onClick()

            override fun updateDrawState(ds: TextPaint) {
                // Draws the span in the link colour; since super is not called, no underline is
                // set.
                ds.color = ds.linkColor
            }
        })

        fun build(): CharSequence = text

        private fun span(span: Any) = apply {
            // An empty last piece gets no span.
            if (start < text.length) text.setSpan(span, start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}

/**
 * Launches [input] through [contract] and suspends until the result comes back.
 */
suspend fun <I, O> FragmentActivity.launchActivityForResult(contract: ActivityResultContract<I, O>, input: I): O =
    suspendCancellableCoroutine { continuation ->
        val key = "launchActivityForResult#" + UUID.randomUUID()
        // lateinit lets the result callback refer to the launcher it belongs to.
        lateinit var launcher: ActivityResultLauncher<I>
        launcher = activityResultRegistry.register(key, contract) { result ->
            launcher.unregister()
            continuation.resume(result)
        }
        // Cancelling the coroutine unregisters the launcher so the registry drops the callback.
        continuation.invokeOnCancellation { launcher.unregister() }
        launcher.launch(input)
    }
