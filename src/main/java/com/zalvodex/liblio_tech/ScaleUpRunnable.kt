/*
 * Animates the given view back to normal size, scale 1 on both axes.
 */
package com.zalvodex.liblio_tech

import android.view.View

internal class ScaleUpRunnable(private val view: View) : Runnable {
    override fun run() {
        view.animate().scaleX(1f).scaleY(1f)
    }
}
