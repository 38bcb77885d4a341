package org.vd.dragon.dialog

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavArgs

/**
 * The arguments of MessageDialog: a cancel label shows the cancel button, a hint the hint line;
 * cancelable lets a tap outside close it.
 */
data class MessageDialogArgs(
    val title: String,
    val content: String,
    val done: String,
    val hint: String? = null,
    val cancel: String? = null,
    val cancelable: Boolean = true,
) : NavArgs {
    /**
     * These keys must match the ones fromBundle reads. A null hint or cancel is stored as null.
     */
    fun toBundle(): Bundle = bundleOf(
        "title" to title,
        "content" to content,
        "done" to done,
        "hint" to hint,
        "cancel" to cancel,
        "cancelable" to cancelable,
    )

    companion object {
        // A missing title, content or done becomes an empty string. A missing cancelable becomes
        // true, the same as the constructor default.
        @JvmStatic
        fun fromBundle(bundle: Bundle) = MessageDialogArgs(
            bundle.getString("title").orEmpty(),
            bundle.getString("content").orEmpty(),
            bundle.getString("done").orEmpty(),
            bundle.getString("hint"),
            bundle.getString("cancel"),
            bundle.getBoolean("cancelable", true),
        )
    }
}

fun MessageDialog.onDone(action: () -> Unit): MessageDialog = setOnDoneAction(action)

fun MessageDialog.onCancel(action: () -> Unit): MessageDialog = setOnCancelAction(action)
