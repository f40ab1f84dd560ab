package com.pixplicity.audiorecorder

import android.util.Log

import com.pixplicity.audiorecorder.models.AudioRecording

import java.io.File
import java.util.concurrent.Semaphore

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Sync all recordings with Firebase.
 */
internal suspend fun RecordActivity.doSync() {
    // Before we started to sync, we had zero failures
    uploadFailureCount = 0
    // Show the user that a sync is taking place
    GlobalScope.launch(Dispatchers.Main) { showSyncStarted() }
    // Get all recordings not having been sync'ed yet
    val recordings = arrayListOf<AudioRecording>()
    // Start with the recordings outside the 16kHz directory
    filesDir.listFiles()?.forEach { keywordDir ->
        val dirName = keywordDir.name
        // Go through the directories for each keyword
        if (dirName != AudioRecording.ROOT_FIREBASE_STORAGE_DIRECTORY) {
            // listFiles() returns null for a non-directory or on an I/O error; such entries are
            // skipped and never deleted.
            val recFiles = keywordDir.listFiles()
            if (recFiles != null) {
                recFiles.forEach { recFile ->
                    // Add each recording to be submitted
                    if (recFile.name.endsWith(".pcm")) {
                        // Outside the 16kHz directory the directory name is passed as both the
                        // second and third argument.
                        recordings.add(
                            AudioRecording(
                                this@doSync, dirName, keywordDir.name, recFile.name
                            )
                        )
                    }
                }
                // If this folder was empty, we can delete it
                if (recFiles.isEmpty()) {
                    // Only a directory that had no entries at all is removed, even if it held no
                    // .pcm files.
                    keywordDir.delete()
                }
            }
        }
    }
    // Next, the 16kHz recordings
    File(filesDir, AudioRecording.ROOT_FIREBASE_STORAGE_DIRECTORY).listFiles()?.forEach { keywordDir ->
        // Go through the directories for each keyword
        keywordDir.listFiles()?.forEach { recFile ->
            // Add each recording to be submitted as-is
            if (recFile.name.endsWith(".pcm")) {
                // Inside the 16kHz directory the third argument is null, unlike the loop above.
                val dirName = keywordDir.name
                recordings.add(
                    AudioRecording(
                        this@doSync, dirName, null, recFile.name
                    )
                )
            }
        }
    }
    Log.d(RecordActivity.TAG, "syncing ${recordings.size} files...")

    // Create a semaphore to limit the number of simultaneous uploads
    val semaphore: Semaphore = Semaphore(4)
    // IntRef lets the callbacks and the UI coroutine share one mutable counter.
    val numLeft = Ref.IntRef()
    numLeft.element = recordings.size
    // For each of those recordings, start uploading
    for (recording in recordings) {
        // One UI update is posted per recording, before its submit is started.
        GlobalScope.launch(Dispatchers.Main) { showSyncProgress(numLeft, semaphore) }
        recording.submit(dbRef, storageRef, semaphore,
            object : AudioRecording.Callback() {
                override fun onSubmissionSuccess() {
                    // Ignore
                }

                override fun onSubmissionFailure() {
                    // Ignore
                }

                override fun onFileInvalid() {
                    // Ignore
                }

                override fun onUploadSuccess() {
                    // Only a successful upload decrements numLeft; a failed one leaves it
                    // unchanged.
                    uploadSuccessCount++
                    numLeft.element--
                }

                override fun onUploadFailure() {
                    uploadFailureCount++
                }

                override fun onFileAccepted() {
                    // Ignore
                }
            })
        // Wait 50ms between starting two uploads
        delay(50)
    }
    // When we were able to restore all permits, the synchronization ended and we can stop
    // the UI that indicates that a synchronization is being performed
    semaphore.acquire(4)
    // Reached only after acquire(4) returns, since it blocks the calling thread until all four
    // permits are free.
    GlobalScope.launch(Dispatchers.Main) {
        showSyncFinished()
    }
}
