package com.pixplicity.audiorecorder

import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InternalRecordTest {

    private lateinit var controller: ActivityController<RecordActivity>
    private lateinit var activity: RecordActivity

    @Before
    fun setUp() {
        Host.setUp()
        Microphone(8000, samplesPerMs = 16)
        controller = Host.startRecording()
        activity = controller.get()
        // Pressing record before the button is enabled would race the setup, so every test begins
        // from this point.
        Host.waitUntil { view(R.id.bt_rec).isEnabled }
    }

    @After
    fun tearDown() {
        // Takes the activity through its whole end, so no session outlives its test.
        controller.pause().stop().destroy()
    }

    private fun view(id: Int) = activity.findViewById<View>(id)
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun theDictionarySelectorPicksWhereWordsComeFrom() {
        assertEquals(View.VISIBLE, view(R.id.rg_dictionary).visibility)
        // Picking a dictionary changes the prompt at once, with no recording needed.
        view(R.id.rb_dictionary_conversation).performClick()
        assertTrue(text(R.id.tv_instruction2).startsWith("This is a longer piece"))
        assertEquals(View.GONE, view(R.id.tv_instruction_intonation).visibility)

        view(R.id.rb_dictionary_background).performClick()
        assertEquals("(background noise)", text(R.id.tv_instruction2))

        view(R.id.rb_dictionary_positive).performClick()
        // Positive words are drawn from three hotwords and show an intonation hint, which the
        // conversation passage hides.
        assertTrue(text(R.id.tv_instruction2) in setOf("hey, TJ", "hey, Pix-bot", "hey, Pixie"))
        assertEquals(View.VISIBLE, view(R.id.tv_instruction_intonation).visibility)
        assertTrue(text(R.id.tv_instruction_intonation).startsWith("Say it "))
    }

    @Test
    fun skipDrawsAnotherWord() {
        view(R.id.rb_dictionary_random).performClick()
        // Six skips from the random dictionary should give at least two different words. If skip
        // redrew the same word every time, the set would hold only one.
        val words = (1..6).map {
            view(R.id.bt_skip).performClick()
            text(R.id.tv_instruction2)
        }
        assertTrue(words.toSet().size > 1)
    }

    @Test
    fun deleteRemovesTheLastRecordingEverywhere() {
        Host.hold(view(R.id.bt_rec), 600)
        val recording = activity.lastRecording!!
        val stored = File(Host.firebase, "storage/${recording.remotePath}")
        // The upload counts as done once the object exists under storage and the local file is
        // gone.
        Host.waitUntil { stored.isFile && !recording.localFile.exists() }
        assertTrue(view(R.id.bt_delete).isEnabled)

        view(R.id.bt_delete).performClick()
        Host.idle()
        assertFalse(stored.exists())
        // The database path mirrors what the app writes: the keyword, then alice-<ANDROID_ID>,
        // then the recording id.
        assertFalse(File(Host.firebase, "database/keywords/${recording.keyword}/alice-${Host.ANDROID_ID}/${recording.id}").exists())
        assertFalse(view(R.id.bt_delete).isEnabled)
        assertFalse(Host.shows(activity, "Failed deleting file"))
    }

    @Test
    fun deletingARecordingNeverUploadedFails() {
        Host.hold(view(R.id.bt_rec), 0)

        view(R.id.bt_delete).performClick()
        Host.waitUntil { Host.shows(activity, "Failed deleting file") }
        assertFalse(view(R.id.bt_delete).isEnabled)
    }
}
