@file:JvmName("PresetFragmentKt")

package com.stealthcopter.nexusrevamped.preferences.fragments

import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import timber.log.Timber

/**
 * Runs action once, after the next global layout pass, when the view's size is known. The listener
 * removes itself before calling action, so later layouts don't repeat it.
 */
fun ImageView.onImageViewLaidOut(action: () -> Unit) {
    // This only warns; the listener is still added when the view isn't visible.
    if (visibility != View.VISIBLE) {
        Timber.w("Imageview viewTreeObserver on a non-visible view")
    }
    viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            viewTreeObserver?.removeOnGlobalLayoutListener(this)
            action()
        }
    })
}
