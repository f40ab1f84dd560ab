/*
 * Robolectric tests of MainActivity, the name screen that the launcher opens. Each test starts the
 * app through Host and acts on the name field, the continue button, a dialog or the menu. It then
 * checks the cleaned name, the intent started for RecordActivity, Prefs or a toast, calling
 * Host.idle() first to run posted work.
 */
package com.pixplicity.audiorecorder

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.pixplicity.easyprefs.library.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() = Host.setUp()

    private fun MainActivity.name() = findViewById<TextInputEditText>(R.id.et_name)

    @Test
    fun continueCleansTheNameSignsInAndOpensRecording() {
        val main = Host.launch().get()
        // The expected cleaning trims and lower-cases the name, turns the inner space into a
        // hyphen and drops .:;/\?*, giving ab-cd.
        main.name().setText("  Ab Cd.:;/\\?* ")
        main.findViewById<View>(R.id.bt_continue).performClick()

        assertEquals("ab-cd", main.name().text.toString())
        Host.idle()
        assertNotNull(FirebaseAuth.getInstance().currentUser)
        val started = shadowOf(main).nextStartedActivity
        assertEquals(RecordActivity::class.java.name, started.component!!.className)
        assertEquals("ab-cd", started.getStringExtra(RecordActivity.EXTRA_NAME))
    }

    @Test
    fun keyboardActionRefusesAShortName() {
        val main = Host.launch().get()
        // X.? cleans to x, which is too short, so the GO action sets an error on tiv_name and
        // starts nothing.
        main.name().setText(" X.? ")
        main.name().onEditorAction(EditorInfo.IME_ACTION_GO)
        Host.idle()

        assertEquals("x", main.name().text.toString())
        assertNotNull(main.findViewById<TextInputLayout>(R.id.tiv_name).error)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun failedSignInOffersTryAgain() {
        val main = Host.launch().get()
        main.name().setText("Bob")
        // Called directly as if sign-in had failed. The Try again button must retry and then open
        // recording with the cleaned name bob.
        main.onSignInError(RuntimeException("offline"))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Try again", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertEquals("bob", shadowOf(main).nextStartedActivity.getStringExtra(RecordActivity.EXTRA_NAME))
    }

    @Test
    fun savedSessionContinues() {
        // A saved name makes launch offer to continue, and the positive button resumes as carol.
        Prefs.putString(MainActivity.KEY_NAME, "carol")
        val main = Host.launch().get()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()

        assertEquals("carol", shadowOf(main).nextStartedActivity.getStringExtra(RecordActivity.EXTRA_NAME))
    }

    @Test
    fun savedSessionResets() {
        Prefs.putString(MainActivity.KEY_NAME, "carol")
        Prefs.putInt(MainActivity.KEY_COUNT, 12)
        val main = Host.launch().get()
        // The negative button clears KEY_NAME and KEY_COUNT and stays on this screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Host.idle()

        assertNull(Prefs.getString(MainActivity.KEY_NAME, null))
        assertEquals(-1, Prefs.getInt(MainActivity.KEY_COUNT, -1))
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun feedbackSendsAMail() {
        val main = Host.launch().get()
        // Expects a mailto SENDTO intent whose body has app, version and device lines.
        shadowOf(main).clickMenuItem(R.id.action_feedback)

        val mail = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        assertEquals("Feedback on Audio Recorder", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        val body = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(body, body.contains("App: Audio Recorder") && body.contains("Version: 1.0 (1)") && body.contains("Device: "))
    }

    @Test
    fun feedbackWithoutMailAppShowsToast() {
        // With checkActivities on, starting an intent that nothing handles fails. The recording
        // screen's feedback item must answer that with the error_no_activity toast.
        shadowOf(Host.app).checkActivities(true)
        val record = Host.startRecording()
        shadowOf(record.get()).clickMenuItem(R.id.action_feedback)

        assertEquals(Host.app.getString(R.string.error_no_activity), ShadowToast.getTextOfLatestToast())
        // Tears the recording screen down so that its work ends with the test.
        record.pause().stop().destroy()
    }
}
