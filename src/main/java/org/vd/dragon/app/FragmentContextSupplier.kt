/*
 * Lazily supplies a fragment's Context, throwing if the fragment isn't attached.
 */
package org.vd.dragon.app

import android.content.Context
import androidx.fragment.app.Fragment

class FragmentContextSupplier(val fragment: Fragment) : () -> Context {
    override fun invoke() = fragment.requireContext()
}
