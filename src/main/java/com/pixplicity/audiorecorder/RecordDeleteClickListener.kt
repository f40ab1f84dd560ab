/*
 * Handles the delete button by stopping any recording in progress, then removing the activity's
 * last recording from local files, the database and remote storage. The storage deletion runs
 * asynchronously and reports to RecordDeleteCompleteListener and RecordDeleteFailureListener; the
 * button is disabled at the end.
 */
package com.pixplicity.audiorecorder

import android.view.View

import androidx.appcompat.widget.AppCompatImageButton

import com.google.android.material.snackbar.Snackbar
import com.pixplicity.audiorecorder.util.setEnabledAlpha

/**
 * This listener is called when the user presses the delete button.
 */
class RecordDeleteClickListener(internal val activity: RecordActivity) : View.OnClickListener {

    override fun onClick(view: View) {
        // Errors from stopping are not shown, and stopping happens before lastRecording is read.
        activity.stopRecording(showErrors = false)
        val lastRecording = activity.lastRecording
        if (lastRecording != null) {
            // Remove from local storage
            lastRecording.localFile.delete()
            // File.delete() returns false instead of throwing, so a file still present means
            // deletion failed.
            if (lastRecording.localFile.isFile) {
                Snackbar.make(
                    activity.findViewById<AppCompatImageButton>(R.id.bt_delete), "Failed deleting file", Snackbar.LENGTH_LONG
                ).show()
            }
            // Remove from database
            val resultRef = activity.dbRef
                .child(lastRecording.keyword)
                .child(activity.subjectName)
                .child(lastRecording.id)
            // The outcome of the database removal is not observed.
            resultRef.removeValue()
            // Remove from storage
            activity.storageRef.child(lastRecording.remotePath)
                .delete()
                .addOnCompleteListener(RecordDeleteCompleteListener(lastRecording))
                .addOnFailureListener(RecordDeleteFailureListener(lastRecording, this))
        }
        // This runs even when there was no last recording.
        val btDelete: AppCompatImageButton = activity.findViewById(R.id.bt_delete)
        btDelete.setEnabledAlpha(false)
    }
}
