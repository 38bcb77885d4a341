package com.aldavio.base.ext

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.viewbinding.ViewBinding
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Inflates the binding on first read and drops it when [lifecycle] is destroyed, so the next read
 * inflates a fresh one. The drop is posted, so onDestroyView can still reach the old views.
 */
class ViewBindingDelegate<VB : ViewBinding>(
    private val context: () -> Context,
    private val lifecycle: () -> Lifecycle,
    private val inflate: (LayoutInflater) -> VB,
) : ReadOnlyProperty<Any, VB> {

    private var binding: VB? = null

    override fun getValue(thisRef: Any, property: KProperty<*>): VB {
        // Cached until the lifecycle it was made under is destroyed.
        binding?.let { return it }
        val created = inflate(LayoutInflater.from(context()))
        binding = created
        // Each inflation registers on the lifecycle current at that read, so a fragment's new view
        // lifecycle gets its own observer.
        lifecycle().addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                // The observer fires once and then detaches.
                owner.lifecycle.removeObserver(this)
                Handler(Looper.getMainLooper()).post {
                    // Clears only the binding this observer belongs to; one inflated for a newer
                    // lifecycle before the post runs is kept.
                    if (binding === created) binding = null
                }
            }
        })
        return created
    }
}

/** The static inflate(LayoutInflater) that every binding class has. */
fun <VB : ViewBinding> inflateBy(type: Class<VB>): (LayoutInflater) -> VB {
    // Looked up once per delegate; a class without inflate(LayoutInflater) throws
    // NoSuchMethodException here.
    val method = type.getMethod("inflate", LayoutInflater::class.java)
    // inflate is static, so the receiver is null.
    return { inflater -> type.cast(method.invoke(null, inflater))!! }
}

inline fun <reified VB : ViewBinding> ComponentActivity.viewBinding() =
    ViewBindingDelegate({ this }, { lifecycle }, inflateBy(VB::class.java))

/**
 * Reading before the view exists or after it is gone throws, since viewLifecycleOwner is
 * unavailable then.
 */
inline fun <reified VB : ViewBinding> Fragment.viewBinding() =
    ViewBindingDelegate({ requireContext() }, { viewLifecycleOwner.lifecycle }, inflateBy(VB::class.java))
