/*
 * Tests SpeechActivity, the live test screen, under Robolectric with its audio replaced. One test
 * raises the microphone level and expects the top score to move from _silence_ to hey-pixie, with
 * only that row flashing. The other two set a ShadowAudioRecord source that blocks or fails. They
 * check that a quick pause and resume leaves one reading thread, and that a read error ends
 * recording without an uncaught exception. tearDown resets the animator duration scale, which is
 * process-wide.
 */
package com.pixplicity.audiorecorder

import android.animation.ValueAnimator
import android.graphics.drawable.ColorDrawable
import android.media.AudioRecord
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class SpeechActivityTest {

    /**
     * This is nullable so tearDown can skip a test that failed before the activity was built.
     */
    private var controller: ActivityController<SpeechActivity>? = null

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        // The duration scale is global, so it is reset even when a test fails.
        ValueAnimator.setDurationScale(1f)
    }

    @Test
    fun theTestScreenScoresLiveAudio() {
        Host.setUp()
        val microphone = Microphone(0, samplesPerMs = 32)
        // Slows the flash of a matched row down, so that it can be seen
        ValueAnimator.setDurationScale(1000f)
        val main = Host.launch().get()
        main.findViewById<View>(R.id.bt_test).performClick()
        controller = Host.follow(main, SpeechActivity::class.java)
        val list = controller!!.get().findViewById<LinearLayout>(R.id.list_view)
        // Only children holding a tv_label are score rows; any other child is left out.
        val rows = (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.tv_label) != null }
        fun label(row: View) = row.findViewById<TextView>(R.id.tv_label).text.toString()
        // Score text that does not parse counts as -1, so such a row never wins top().
        fun score(row: View) = row.findViewById<TextView>(R.id.tv_score).text.toString().removeSuffix("%").toFloatOrNull() ?: -1f
        fun top() = label(rows.maxByOrNull { score(it) }!!)
        // A row is flashing while its background colour differs from row_background.
        fun flashing(row: View) = (row.background as ColorDrawable).color != Host.app.getColor(R.color.row_background)
        assertEquals(listOf("_silence_", "_unknown_", "hey-tj", "hey-pix-bot", "hey-pixie"), rows.map { label(it) })

        // At rest the model favours _silence_. Raising the level to 30000 should move the top
        // score to the last label, hey-pixie.
        Host.waitUntil { top() == "_silence_" }
        microphone.level = 30000
        Host.waitUntil { top() == "hey-pixie" }
        Host.waitUntil { flashing(rows.last()) }
        // Only the matched row flashes; the other four keep the plain background.
        assertEquals(listOf(false, false, false, false), rows.dropLast(1).map { flashing(it) })
    }

    @Test
    fun aQuickRestartKeepsOneRecordingThread() {
        Host.setUp()
        // The latch holds every read until it is released, so the first thread is still inside a
        // read when the activity restarts.
        val open = CountDownLatch(1)
        val readers = ConcurrentHashMap.newKeySet<Thread>()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // Collects every thread that has called read.
                readers += Thread.currentThread()
                open.await()
                Thread.sleep(5)
                return sizeInShorts
            }
        })
        controller = Robolectric.buildActivity(SpeechActivity::class.java).setup()
        // One reader means the first recording thread is running.
        Host.waitUntil { readers.size == 1 }
        // Restarted while the first thread still waits in a read
        controller!!.pause().stop().start().resume()
        // A second reader shows that the restart started a new thread while the first one was
        // still waiting.
        Host.waitUntil { readers.size == 2 }
        open.countDown()
        // After release, 100 ms lets both threads finish their pending reads. Readers are then
        // cleared, and the next 200 ms must see only one thread reading, so the old thread has
        // stopped.
        Thread.sleep(100)
        readers.clear()
        Thread.sleep(200)
        assertEquals(1, readers.size)
    }

    @Test
    fun aMicrophoneErrorEndsRecordingWithoutACrash() {
        Host.setUp()
        val crashes = ConcurrentHashMap.newKeySet<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Uncaught exceptions from any thread, the recorder's included, are collected instead of
        // ending the run. The previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        val reads = AtomicInteger()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Every read returns ERROR_INVALID_OPERATION, a negative error code.
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean) =
                    AudioRecord.ERROR_INVALID_OPERATION.also { reads.incrementAndGet() }
        })
        try {
            controller = Robolectric.buildActivity(SpeechActivity::class.java).setup()
            Host.waitUntil { reads.get() > 0 }
            Thread.sleep(200)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptySet<Throwable>(), crashes)
        // Exactly one read means the first error ended the loop instead of being retried.
        assertEquals(1, reads.get())
    }
}
