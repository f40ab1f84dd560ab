/*
 * Drives a whole demo session under Robolectric. A saved participant at prompt 99 of 102 resumes
 * from the main screen's dialog and records a keyword, the conversation passage and ten seconds of
 * background noise. The test then waits for the final upload and checks that the confirmation code
 * is shown and can be copied. Last, it confirms exit and expects the saved name and count to be
 * cleared and the main screen to be started again. Prefs is the only state the steps share; each
 * step waits on the stored count or on a view before going on.
 */
package com.pixplicity.audiorecorder

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.pixplicity.audiorecorder.views.CircleProgressBar
import com.pixplicity.easyprefs.library.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DemoSessionTest {

    @Test
    fun aResumedSessionEndsWithTheConfirmationCode() {
        Host.setUp()
        Microphone(8000, samplesPerMs = 16)
        // A stored name and count make MainActivity offer to resume. A count of 99 against a
        // maximum of 102 leaves three prompts.
        Prefs.putString(MainActivity.KEY_NAME, "dave")
        Prefs.putInt(MainActivity.KEY_COUNT, 99)
        val main = Host.launch().get()
        // Accepting the resume dialog starts RecordActivity, which Host.follow picks up.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val controller = Host.follow(main, RecordActivity::class.java)
        val activity = controller.get()
        Host.awaitSync(activity)
        fun view(id: Int) = activity.findViewById<View>(id)
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        val progress = activity.findViewById<ProgressBar>(R.id.pb_recordings)
        val button = view(R.id.bt_rec)

        // Skip and delete stay hidden, so the prompts can only be recorded in order.
        assertEquals(View.INVISIBLE, view(R.id.bt_skip).visibility)
        assertEquals(View.INVISIBLE, view(R.id.bt_delete).visibility)
        assertEquals(102, progress.max)
        assertEquals(99, progress.progress)
        val keyword = text(R.id.tv_instruction2)

        // Prompt 99: a keyword; 100: the conversation passage
        Host.waitUntil { button.isEnabled }
        Host.hold(button, 500)
        // The stored count moves on only after the take is handled, so the test waits on Prefs
        // rather than on the button.
        Host.waitUntil { Prefs.getInt(MainActivity.KEY_COUNT, 0) == 100 }
        assertTrue(text(R.id.tv_instruction2) != keyword && text(R.id.tv_instruction2).startsWith("This is a longer piece"))
        assertEquals(View.GONE, view(R.id.tv_instruction_intonation).visibility)

        // Prompt 101: background noise, ten seconds from one press
        Host.hold(button, 500)
        Host.waitUntil { Prefs.getInt(MainActivity.KEY_COUNT, 0) == 101 }
        // The background-noise prompt starts from one press, not a hold. Its button reads Start
        // and stays disabled until about a second has idled.
        assertEquals("Start", text(R.id.bt_rec))
        assertFalse(button.isEnabled)
        assertEquals(View.VISIBLE, view(R.id.pb_recording).visibility)
        Host.idle(1000)
        assertTrue(button.isEnabled)
        Host.hold(button, 500)
        assertEquals(View.VISIBLE, view(R.id.v_recording).visibility)
        Host.idle(5000)
        // Midway through the ten-second take the circle is checked against the exact value 4900
        // after 5000 ms idled.
        assertEquals(4900, activity.findViewById<CircleProgressBar>(R.id.pb_recording).progress)
        Host.idle(5100)
        // At 10100 ms idled, past the ten seconds, pb_instruction2 appears.
        assertEquals(View.VISIBLE, view(R.id.pb_instruction2).visibility)

        // The end waits for the last upload, then shows the code
        Host.idle(800)
        // The count reaches 102, the end, and the sync panel shows the progress string with 1 as
        // its argument.
        assertEquals(102, Prefs.getInt(MainActivity.KEY_COUNT, 0))
        assertEquals(View.VISIBLE, view(R.id.vg_sync).visibility)
        assertEquals(Host.app.getString(R.string.synchronizing_progress, 1), text(R.id.tv_syncing))
        Host.waitUntil { view(R.id.bt_copy).visibility == View.VISIBLE }
        assertEquals(Host.app.getString(R.string.confirmation_message), text(R.id.tv_instruction1))
        // The confirmation code begins with the stored name.
        assertEquals("dave-a1b2", text(R.id.tv_instruction2))
        assertEquals(View.GONE, view(R.id.bt_rec).visibility)

        // Copy puts the code on the clipboard and shows it in a toast.
        view(R.id.bt_copy).performClick()
        val clipboard = Host.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("dave-a1b2", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals(Host.app.getString(R.string.copied_to_clipboard, "dave-a1b2"), ShadowToast.getTextOfLatestToast())

        // Finishing asks first. The name and count are removed only after the dialog is confirmed.
        view(R.id.bt_finish).performClick()
        val exit = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(Host.app.getString(R.string.dialog_exit_confirmed), shadowOf(exit).message.toString())
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertNull(Prefs.getString(MainActivity.KEY_NAME, null))
        assertEquals(-1, Prefs.getInt(MainActivity.KEY_COUNT, -1))
        // Returning uses FLAG_ACTIVITY_CLEAR_TOP, so any activities above MainActivity are
        // dropped, and RecordActivity itself finishes.
        val back = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
        assertTrue(activity.isFinishing)
        // This test has no @After, so the activity is torn down here.
        controller.pause().stop().destroy()
    }
}
