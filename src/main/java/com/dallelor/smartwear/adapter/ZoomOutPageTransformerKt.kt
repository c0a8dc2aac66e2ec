@file:JvmName("ZoomOutPageTransformerKt")

package com.dallelor.smartwear.adapter

/**
 * MIN_SCALE must stay below 1, or the alpha division is by zero.
 */
internal const val MIN_SCALE = 0.85f
internal const val MIN_ALPHA = 0.5f
