/*
 * A loading dialog whose view binding comes from the base library's viewBinding delegate.
 */
package org.vd.dragon.dialog

import com.aldavio.base.ext.viewBinding
import org.vd.base.lib.BaseLoadDialog
import org.vd.dragon.databinding.DialogLoadingBinding

class LoadingDialog : BaseLoadDialog<DialogLoadingBinding>() {
    override val binding: DialogLoadingBinding by viewBinding()
}
