/*
 * Shrinks and fades ViewPager2 pages as they move away from the center. Pages wholly off screen,
 * past -1 or 1, become transparent. In between, scale drops linearly toward MIN_SCALE, and alpha
 * is mapped from that scale onto MIN_ALPHA to 1.
 */
package com.dallelor.smartwear.adapter

import android.view.View

import androidx.viewpager2.widget.ViewPager2

import kotlin.math.abs

internal const val MIN_SCALE = 0.85f
internal const val MIN_ALPHA = 0.5f

class ZoomOutPageTransformer : ViewPager2.PageTransformer {

    override fun transformPage(view: View, position: Float) {
        view.apply {
            val pageWidth = width
            val pageHeight = height

            when {
                position < -1 -> { // 移出屏幕左侧
                    alpha = 0f
                }

                // At position 0.1, scale is max(0.85, 0.9) = 0.9 and alpha is 0.5 +
                // (0.05/0.15)*0.5 ≈ 0.67. From position 0.15 outward, scale stays 0.85 and alpha
                // stays 0.5.
                position <= 1 -> { // 默认 [-1,1] 范围
                    // 缩放调整
                    val scaleFactor = MIN_SCALE.coerceAtLeast(1 - abs(position))
                    // 边距计算
                    val vertMargin = pageHeight * (1 - scaleFactor) / 2
                    val horzMargin = pageWidth * (1 - scaleFactor) / 2

                    // 位移补偿
                    translationX = if (position < 0) {
                        // Shifts a shrunken page back toward the center, by horzMargin less half
                        // of vertMargin.
                        horzMargin - vertMargin / 2
                    } else {
                        -horzMargin + vertMargin / 2
                    }

                    // 应用缩放
                    scaleX = scaleFactor
                    scaleY = scaleFactor

                    // 应用渐变透明度
                    alpha = (MIN_ALPHA +
                            (((scaleFactor - MIN_SCALE) /
                                    (1 - MIN_SCALE)) * (1 - MIN_ALPHA)))
                }

                else -> { // 移出屏幕右侧
                    alpha = 0f
                }
            }
        }
    }
}
