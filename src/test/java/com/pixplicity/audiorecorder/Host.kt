/*
 * Robolectric harness that the app's tests share; setUp() must run first in each test. It gives
 * the test a new temp folder, named in the firebase.stub.dir system property, seeds
 * Settings.Secure.ANDROID_ID and grants RECORD_AUDIO. The looper helpers run the main looper while
 * moving its clock or real time. The remaining helpers build on them to launch the app, follow
 * started activities, and type into, tap and hold views as a user would. Microphone plugs into
 * ShadowAudioRecord and supplies constant-level PCM at a fixed pace.
 */
package com.pixplicity.audiorecorder

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.nio.file.Files
import java.time.Duration

/**
 * What the host (Robolectric) does for the tests: the device's ANDROID_ID, the granted microphone,
 * audio for the microphone, the stand-ins' folder, and driving the app as a user does.
 */
object Host {
    /**
     * setUp writes this as ANDROID_ID, and RecordActivityTest expects it in the database path of
     * an upload.
     */
    const val ANDROID_ID = "a1b2c3d4e5f60718"

    val app get() = RuntimeEnvironment.getApplication()

    /** The folder the Firebase stand-ins keep their data in; a new one for each test. */
    lateinit var firebase: File

    fun setUp() {
        // A new unique folder for each test, so one test's files never reach the next.
        firebase = Files.createTempDirectory("firebase").toFile()
        System.setProperty("firebase.stub.dir", firebase.path)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /**
     * Runs the main looper while its clock advances by [ms], in steps of 10 ms. A step runs at most
     * a thousand tasks, so that a thread that keeps posting cannot hold the test up.
     */
    fun idle(ms: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        var step = 0L
        while (true) {
            var tasks = 0
            while (!looper.isIdle && tasks++ < 1000) looper.runOneTask()
            // Example: idle(25) runs tasks, advances 10, runs, advances 10, runs, advances min(10,
            // 5) = 5, runs, and returns at step 30. idle(0) runs tasks once without moving the
            // clock.
            if (step >= ms) return
            ShadowSystemClock.advanceBy(Duration.ofMillis(minOf(10, ms - step)))
            step += 10
        }
    }

    /** Runs the main looper, lets background work go on, until [done] or the timeout. */
    fun waitUntil(timeoutMs: Long = 10000, step: Long = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle(step)
            if (done()) return
            // The real sleep lets background threads progress between checks, and the deadline is
            // measured in wall time as well.
            Thread.sleep(step)
        }
        fail("Timed out")
    }

    /** Starts the app from its launcher intent. */
    fun launch(): ActivityController<MainActivity> =
            Robolectric.buildActivity(MainActivity::class.java,
                    app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()

    /** Starts the activity that [from] started last, as the system would. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): ActivityController<T> {
        var started: android.content.Intent? = null
        // Polls until from has started an activity and keeps its intent; the intent's target is
        // not checked against type.
        waitUntil { shadowOf(from).nextStartedActivity?.also { started = it } != null }
        return Robolectric.buildActivity(type, started).setup()
    }

    /**
     * From the app's start: enters [name], continues and opens the recording screen, then lets the
     * sync it starts finish unless [waitForSync] is false.
     */
    fun startRecording(name: String = "alice", waitForSync: Boolean = true): ActivityController<RecordActivity> {
        val main = launch().get()
        main.findViewById<TextInputEditText>(R.id.et_name).setText(name)
        main.findViewById<View>(R.id.bt_continue).performClick()
        val record = follow(main, RecordActivity::class.java)
        if (waitForSync) awaitSync(record.get())
        return record
    }

    /** Lets the sync that the recording screen starts on entering finish. */
    fun awaitSync(activity: RecordActivity) {
        // Pauses first, so the wait does not end merely because vg_sync has not been shown yet.
        Thread.sleep(100)
        waitUntil { activity.findViewById<View>(R.id.vg_sync).visibility == View.GONE }
    }

    fun touch(view: View, action: Int) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0f, 0f, 0))
    }

    /** Holds [view] down for [ms] of real time, while the microphone delivers audio. */
    fun hold(view: View, ms: Long) {
        touch(view, MotionEvent.ACTION_DOWN)
        // Sleeps in real time because audio arrives on the recorder's thread; idle() then runs
        // what that thread posted before the release.
        Thread.sleep(ms)
        idle()
        touch(view, MotionEvent.ACTION_UP)
    }

    /** Whether a view under [activity]'s window shows [text], such as a snackbar's. */
    fun shows(activity: Activity, text: String): Boolean = find(activity.window.decorView, text)

    /**
     * Searches depth-first; only a TextView whose full text equals text counts as a match.
     */
    private fun find(view: View, text: String): Boolean = when (view) {
        is TextView -> view.text.toString() == text
        is ViewGroup -> (0 until view.childCount).any { find(view.getChildAt(it), text) }
        else -> false
    }
}

/**
 * The microphone: 16-bit samples of one [level], delivered at [samplesPerMs] and at most
 * [maxBytesPerRead] bytes a read, as AudioRecord reads them.
 */
class Microphone(@Volatile var level: Short, private val samplesPerMs: Int,
                 private val maxBytesPerRead: Int = Int.MAX_VALUE) : ShadowAudioRecord.AudioRecordSource {

    init {
        ShadowAudioRecord.setSource(this)
    }

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        // Rounds down to whole samples. For example, 1024 bytes asked with maxBytesPerRead 64 give
        // 64 bytes, or 32 samples, and at samplesPerMs 1 a 32 ms sleep, so reads are paced like
        // real capture.
        val size = minOf(sizeInBytes, maxBytesPerRead) / 2 * 2
        Thread.sleep(maxOf(1L, (size / 2 / samplesPerMs).toLong()))
        for (i in 0 until size / 2) {
            // Little-endian, low byte first: level 8000, which is 0x1F40, goes out as 0x40 then
            // 0x1F.
            audioData[offsetInBytes + i * 2] = level.toByte()
            audioData[offsetInBytes + i * 2 + 1] = (level.toInt() shr 8).toByte()
        }
        return size
    }

    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        // Short reads ignore maxBytesPerRead and always fill the whole request.
        Thread.sleep(maxOf(1L, (sizeInShorts / samplesPerMs).toLong()))
        audioData.fill(level, offsetInShorts, offsetInShorts + sizeInShorts)
        return sizeInShorts
    }
}
