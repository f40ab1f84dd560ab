/*
 * Robolectric tests of the recording screen, driven through Host. A Microphone feeds constant
 * audio, bt_rec is pressed with touch events, and results are read from the activity's counters,
 * its views and the files collected under Host.firebase. start() waits for the sync on entering
 * and for bt_rec to be enabled before any press. tearDown() pauses, stops and destroys whichever
 * controller a test opened.
 */
package com.pixplicity.audiorecorder

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.pixplicity.audiorecorder.views.SoundBarView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecordActivityTest {

    private var controller: ActivityController<RecordActivity>? = null

    @Before
    fun setUp() = Host.setUp()

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
    }

    private fun start(): RecordActivity {
        controller = Host.startRecording()
        val activity = controller!!.get()
        Host.waitUntil { activity.findViewById<View>(R.id.bt_rec).isEnabled }
        return activity
    }

    private fun RecordActivity.view(id: Int) = findViewById<View>(id)

    @Test
    fun holdingRecordsAndUploadsTheWord() {
        // Level 8000 at 16 samples per ms, which is real-time 16 kHz.
        Microphone(8000, samplesPerMs = 16)
        val activity = start()
        val button = activity.view(R.id.bt_rec)
        Host.touch(button, MotionEvent.ACTION_DOWN)
        // Gives the recorder thread real time to read about 600 ms of audio before the sound bar
        // is checked.
        Thread.sleep(600)
        Host.idle()
        assertTrue(activity.findViewById<SoundBarView>(R.id.sb_hotword).value > 0.4)
        Host.touch(button, MotionEvent.ACTION_UP)
        // lastRecording is read right after the release, and pb_instruction2 must be showing while
        // the upload runs.
        val recording = activity.lastRecording!!
        assertEquals(View.VISIBLE, activity.view(R.id.pb_instruction2).visibility)

        Host.waitUntil { activity.uploadSuccessCount == 1 }
        val stored = File(Host.firebase, "storage/pixplicity-16khz/${recording.keyword}/${recording.filename}")
        val bytes = stored.readBytes()
        // The stored file must be at least 8192 bytes, and every sample must be the little-endian
        // pair 0x40, 0x1F, so level 8000 arrives unchanged.
        assertTrue(bytes.size >= 8192)
        assertTrue(bytes.toList().chunked(2).all { it == listOf(0x40.toByte(), 0x1F.toByte()) })
        // The database entry sits under keywords/<keyword>/<name>-<ANDROID_ID>/<id> and holds the
        // signed-in uid and the storage path.
        val entry = File(Host.firebase, "database/keywords/${recording.keyword}/alice-${Host.ANDROID_ID}/${recording.id}")
        assertEquals(FirebaseAuth.getInstance().uid, File(entry, "uid").readText())
        assertEquals(recording.remotePath, File(entry, "file_pcm").readText())
        assertFalse(recording.localFile.exists())
        assertEquals(View.GONE, activity.view(R.id.pb_instruction2).visibility)
        assertEquals(View.VISIBLE, activity.view(R.id.tv_instruction2).visibility)
        assertTrue(activity.findViewById<TextView>(R.id.tv_instruction2).text.isNotEmpty())
    }

    @Test
    fun aTooShortPressIsDiscarded() {
        Microphone(8000, samplesPerMs = 16)
        val activity = start()
        // A zero-length hold must bring up the too-short dialog and leave neither a local file nor
        // a pending recording.
        Host.hold(activity.view(R.id.bt_rec), 0)

        assertEquals(Host.app.getString(R.string.dialog_audio_too_short),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        assertFalse(activity.lastRecording!!.localFile.exists())
        assertTrue(activity.curRecordings.isEmpty())
        // Two seconds of looper time show that no upload follows later.
        Host.idle(2000)
        assertFalse(File(Host.firebase, "storage").exists())
    }

    @Test
    fun aRecordingUnderTheMinimumSizeIsNotWritten() {
        // Reads of 64 bytes, or 32 samples, at 1 sample per ms each sleep 32 ms. A 500 ms hold
        // thus yields only about 15 reads, roughly 1000 bytes, which must be too small to write.
        Microphone(8000, samplesPerMs = 1, maxBytesPerRead = 64)
        val activity = start()
        Host.hold(activity.view(R.id.bt_rec), 500)
        val recording = activity.lastRecording!!

        Host.waitUntil { Host.shows(activity, Host.app.getString(R.string.error_audio_not_written)) }
        // A submissionCount of 0 means nothing was handed on for upload.
        assertEquals(0, activity.submissionCount)
        assertFalse(recording.localFile.exists())
        assertFalse(File(Host.firebase, "storage").exists())
    }

    @Test
    fun deniedMicrophoneClosesTheScreen() {
        shadowOf(Host.app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = Host.startRecording().also { controller = it }.get()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions)

        // Answers the request by hand with a denial; the screen must then show
        // error_microphone_permission and finish.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(Host.app.getString(R.string.error_microphone_permission), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backAsksBeforeLeaving() {
        val activity = start()
        // Above MainActivity in its task, as the app opens it
        shadowOf(activity).setIsTaskRoot(false)
        // Back must ask with dialog_exit first, and only the positive button finishes the
        // activity.
        activity.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(Host.app.getString(R.string.dialog_exit), shadowOf(dialog).message.toString())
        assertFalse(activity.isFinishing)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertTrue(activity.isFinishing)
    }
}
