package com.pixplicity.audiorecorder

import androidx.appcompat.widget.AppCompatButton

import com.google.android.material.snackbar.Snackbar
import com.pixplicity.audiorecorder.models.AudioRecording

import kotlinx.coroutines.delay

/**
 * The count is raised and the next word shown before uploading; a null semaphore is passed, so no
 * upload limit is given.
 */
internal suspend fun RecordActivity.submitStoppedRecording(
    recording: AudioRecording, showErrors: Boolean
) {
    // Pause a bit before submitting
    delay(800)
    // Leave the busy state
    setBusy(false)
    // Increase the submission count
    submissionCount++
    // Show the next word
    nextWord(advance = true)
    // Upload async.
    recording.submit(dbRef, storageRef, null, object : AudioRecording.Callback() {
        override fun onSubmissionSuccess() {
            // Ignore
        }

        override fun onSubmissionFailure() {
            // Ignore
        }

        override fun onFileInvalid() {
            // Undoes the increment made before submitting, as this file was invalid.
            submissionCount--
            if (showErrors) {
                Snackbar.make(
                    findViewById<AppCompatButton>(R.id.bt_rec), getString(R.string.error_audio_not_written), Snackbar.LENGTH_LONG
                ).show()
            }
        }

        override fun onUploadSuccess() {
            uploadSuccessCount++
            showConfirmation()
        }

        override fun onUploadFailure() {
            uploadFailureCount++
            showConfirmation()
        }

        override fun onFileAccepted() {
            // The recording no longer needs to be tracked
            synchronized(curRecordings) {
                // Synchronizes on the list itself, so other access to curRecordings must lock the
                // same object.
                curRecordings.remove(recording)
            }
        }
    })
}
