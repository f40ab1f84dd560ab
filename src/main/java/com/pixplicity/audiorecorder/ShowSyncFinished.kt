/*
 * Ends a sync run: if any upload failed, it stops the spinner, shows the failure count and offers
 * a retry that runs doSync again; otherwise it counts every submission as uploaded and shows the
 * confirmation.
 */
package com.pixplicity.audiorecorder

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton

internal fun RecordActivity.showSyncFinished() {
    if (uploadFailureCount > 0) {
        findViewById<ProgressBar>(R.id.pb_sync_busy).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.tv_syncing).text = getString(R.string.synchronizing_failed, uploadFailureCount)
        findViewById<AppCompatButton>(R.id.bt_sync_retry).visibility = View.VISIBLE
        findViewById<AppCompatButton>(R.id.bt_sync_retry).setOnClickListener { doSync() }
    } else {
        uploadSuccessCount = submissionCount
        showConfirmation()
    }
}
