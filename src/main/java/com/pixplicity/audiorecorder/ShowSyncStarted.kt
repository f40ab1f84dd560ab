/*
 * Switches from the recording panel to the sync panel and puts it in a busy state with a spinner
 * and the generic status text.
 */
package com.pixplicity.audiorecorder

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout

internal fun RecordActivity.showSyncStarted() {
    findViewById<ConstraintLayout>(R.id.vg_sync).visibility = View.VISIBLE
    // GONE, not INVISIBLE, so the panel takes no layout space.
    findViewById<ConstraintLayout>(R.id.vg_record).visibility = View.GONE
    findViewById<ProgressBar>(R.id.pb_sync_busy).visibility = View.VISIBLE
    findViewById<TextView>(R.id.tv_syncing).text = getString(R.string.synchronizing)
    // Hides the retry button that showSyncFinished may have shown after a failed run.
    findViewById<AppCompatButton>(R.id.bt_sync_retry).visibility = View.GONE
}
