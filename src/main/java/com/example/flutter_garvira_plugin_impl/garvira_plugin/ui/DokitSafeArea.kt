package com.example.flutter_garvira_plugin_impl.garvira_plugin.ui

import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Keeps DoKit pages and the reporter's fixed bars clear of the status and navigation bars. Each
 * helper remembers the view's padding or margin from the layout and adds the current insets to
 * it, so repeated inset dispatches do not add up.
 */
object DokitSafeArea {

    private fun systemBars(insets: WindowInsetsCompat) =
        insets.getInsets(WindowInsetsCompat.Type.systemBars())

    /** Pads a page root by the status bar on top and the navigation bar at the bottom and sides. */
    fun applyRootInsets(view: View) {
        val left = view.paddingLeft
        val top = view.paddingTop
        val right = view.paddingRight
        val bottom = view.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = systemBars(insets)
            v.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom)
            insets
        }
        requestInsets(view)
    }

    /** Pads a bar pinned to the top of the screen by the status bar height. */
    fun applyFixedTopBarInsets(view: View) {
        val top = view.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val statusTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingLeft, top + statusTop, v.paddingRight, v.paddingBottom)
            insets
        }
        requestInsets(view)
    }

    /** Lifts a view pinned to the bottom of the screen above the navigation bar. */
    fun applyBottomMarginInsets(view: View) {
        val params = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        val bottom = params.bottomMargin
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val navBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            val lp = v.layoutParams as ViewGroup.MarginLayoutParams
            if (lp.bottomMargin != bottom + navBottom) {
                lp.bottomMargin = bottom + navBottom
                v.layoutParams = lp
            }
            insets
        }
        requestInsets(view)
    }

    private fun requestInsets(view: View) {
        if (view.isAttachedToWindow) {
            ViewCompat.requestApplyInsets(view)
        } else {
            view.post { ViewCompat.requestApplyInsets(view) }
        }
    }
}
