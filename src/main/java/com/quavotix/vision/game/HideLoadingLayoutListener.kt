/*
 * An animator listener that hides the given layout once its animation ends.
 */
package com.quavotix.vision.game

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.RelativeLayout

/**
 * 隐藏加载布局的动画监听器
 */
class HideLoadingLayoutListener(
    private val layout: RelativeLayout
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        layout.visibility = View.GONE
        // Clears the slide offset so the layout sits in its normal place if it is made visible
        // again.
        layout.translationY = 0f
    }
}
