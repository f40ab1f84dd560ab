/*
 * Extension that toggles enabled state and half-dims disabled views.
 */
package com.pixplicity.audiorecorder.util

import android.view.View

fun View.setEnabledAlpha(value: Boolean) {
    isEnabled = value
    alpha = if (value) 1F else 0.5F
}
