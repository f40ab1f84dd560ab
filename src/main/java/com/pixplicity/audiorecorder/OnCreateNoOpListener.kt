/*
 * Stateless object listener for dialog buttons whose onClick returns at once, so one instance
 * serves every dialog.
 */
package com.pixplicity.audiorecorder

import android.content.DialogInterface

/**
 * Dialog click listener that does nothing; one shared instance.
 */
object OnCreateNoOpListener : DialogInterface.OnClickListener {
    override fun onClick(
        dialog: DialogInterface, which: Int
    ) {
        // Ignore
    }
}
