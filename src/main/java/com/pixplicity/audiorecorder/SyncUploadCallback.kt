/*
 * Counts down the shared remaining counter as each upload ends, and also raises the activity's
 * failure count on failure, which showSyncFinished then reads.
 */
package com.pixplicity.audiorecorder

import com.pixplicity.audiorecorder.models.AudioRecording
import java.util.concurrent.Semaphore
import kotlin.jvm.internal.Ref

class SyncUploadCallback(
    private val activity: RecordActivity,
    private val remaining: Ref.IntRef,
    private val semaphore: Semaphore
) : AudioRecording.Callback() {

    override fun onUploadSuccess() {
        remaining.element -= 1
    }

    override fun onUploadFailure() {
        remaining.element -= 1
        activity.uploadFailureCount += 1
    }

}
