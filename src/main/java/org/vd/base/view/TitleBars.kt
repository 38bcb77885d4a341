/*
 * Fluent wrappers over two title bar bindings. Each setter works on the views of the binding given
 * to init and returns the same wrapper, so calls chain. setMainColor gives the text and icons one
 * colour.
 */
package org.vd.base.view

import android.content.res.ColorStateList
import android.view.View
import androidx.core.widget.ImageViewCompat
import org.vd.dragon.databinding.IncludeTitleBarBinding
import org.vd.dragon.databinding.WebTitleBarBinding

/** Wires include_title_bar: back, title, an optional right-hand text and the tint colour. */
class IncludeTitleBar private constructor(private val binding: IncludeTitleBarBinding) {

    fun setMainColor(color: Int) = apply {
        binding.tvTitle.setTextColor(color)
        binding.tvMenu.setTextColor(color)
        // Tints the back icon through ImageViewCompat so the tint also applies on older platform
        // versions.
        ImageViewCompat.setImageTintList(binding.ivBack, ColorStateList.valueOf(color))
    }

    fun setTitle(title: String) = apply { binding.tvTitle.text = title }

    fun setRight(text: String) = apply {
        binding.tvMenu.text = text
        // Setting text also makes the right-hand view visible.
        binding.tvMenu.visibility = View.VISIBLE
    }

    /**
     * Each call replaces the previous click listener.
     */
    fun setOnRightClick(onClick: () -> Unit) = apply { binding.tvMenu.setOnClickListener { onClick() } }

    fun setOnBack(onBack: () -> Unit) = apply { binding.ivBack.setOnClickListener { onBack() } }

    companion object {
        fun init(binding: IncludeTitleBarBinding) = IncludeTitleBar(binding)
    }
}

/** Wires web_title_bar: back, title and close. */
class WebViewTitleBar private constructor(private val binding: WebTitleBarBinding) {

    fun setMainColor(color: Int) = apply {
        binding.tvTitle.setTextColor(color)
        ImageViewCompat.setImageTintList(binding.ivBack, ColorStateList.valueOf(color))
        // Unlike in IncludeTitleBar, the right-hand control here is an icon, so it is tinted
        // rather than recoloured.
        ImageViewCompat.setImageTintList(binding.ivRight, ColorStateList.valueOf(color))
    }

    fun setTitle(title: String) = apply { binding.tvTitle.text = title }

    fun setOnBack(onBack: () -> Unit) = apply { binding.ivBack.setOnClickListener { onBack() } }

    fun setOnRightClick(onClick: () -> Unit) = apply { binding.ivRight.setOnClickListener { onClick() } }

    companion object {
        fun init(binding: WebTitleBarBinding) = WebViewTitleBar(binding)
    }
}
