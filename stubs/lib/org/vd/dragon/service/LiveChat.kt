// Stand-in for the hosted support-chat service, which can't be had here: it opens no chat and tells
// the user so.
package org.vd.dragon.service

import android.content.Context
import android.widget.Toast
import org.vd.base.lib.language

object LiveChat {
    fun start(context: Context) {
        Toast.makeText(context, language("在线客服"), Toast.LENGTH_SHORT).show()
    }
}
