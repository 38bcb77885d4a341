package com.aldavio.base.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewbinding.ViewBinding

/**
 * The view is the binding's root; once it exists, initialize, initView and initData run in that
 * order.
 */
abstract class BaseFragment<VB : ViewBinding> : Fragment() {

    abstract val binding: VB

    /** The activity this fragment is attached to, if any. */
    val lifecycleActivity: FragmentActivity?
        get() = activity

    /**
     * Returns binding.root instead of inflating; the container is not used here.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = binding.root

    /**
     * initialize runs first, so initView and initData can rely on what it sets up.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initialize()
        initView()
        initData()
    }

    abstract fun initialize()

    abstract fun initView()

    abstract fun initData()
}
