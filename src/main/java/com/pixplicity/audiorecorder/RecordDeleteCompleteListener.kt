/*
 * Logs the remote path once a storage deletion task finishes.
 */
package com.pixplicity.audiorecorder

import android.util.Log

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.pixplicity.audiorecorder.models.AudioRecording

class RecordDeleteCompleteListener(private val recording: AudioRecording) :
    OnCompleteListener<Void> {

    /**
     * Called on failure as well as success, so this message is logged either way.
     */
    override fun onComplete(task: Task<Void>) {
        Log.d(RecordActivity.TAG, "Deleted ${recording.remotePath}")
    }
}
