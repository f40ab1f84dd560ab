/*
 * Reports a failed remote deletion with a snackbar anchored on the delete button and an error log
 * that includes the exception.
 */
package com.pixplicity.audiorecorder

import android.util.Log

import androidx.appcompat.widget.AppCompatImageButton

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.material.snackbar.Snackbar
import com.pixplicity.audiorecorder.models.AudioRecording

/**
 * The click listener is kept only to reach its activity when looking up the snackbar's view.
 */
class RecordDeleteFailureListener(
    private val recording: AudioRecording, private val clickListener: RecordDeleteClickListener
) : OnFailureListener {

    override fun onFailure(e: Exception) {
        Snackbar.make(
            clickListener.activity.findViewById<AppCompatImageButton>(R.id.bt_delete), "Failed deleting file", Snackbar.LENGTH_LONG
        ).show()
        Log.e(RecordActivity.TAG, "Deletion of ${recording.remotePath} failed", e)
    }
}
