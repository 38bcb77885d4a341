package org.vd.dragon.dialog

import android.content.Context
import androidx.fragment.app.Fragment
import kotlin.jvm.internal.Lambda

// Supplies the fragment's context to the view binding delegate.
class LoadingDialogContextLambda(private val fragment: Fragment) :
    Lambda<Context>(0),
    Function0<Context> {
    /**
     * Throws IllegalStateException if the fragment is not attached, so it must only be invoked
     * while a context exists.
     */
    override fun invoke(): Context {
        return fragment.requireContext()
    }
}
