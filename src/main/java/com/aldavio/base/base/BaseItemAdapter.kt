package com.aldavio.base.base

import androidx.viewbinding.ViewBinding

/**
 * A BaseAdapter over Item rows, diffed by equals and Item.contentEquals.
 */
abstract class BaseItemAdapter<T : Item, VB : ViewBinding> : BaseAdapter<T, VB>(itemDiff())
