/*
 * Collects a subject name, normalizes and validates it, makes sure a Firebase user exists (signing
 * in anonymously if none is present), then opens RecordActivity with that name. The continue
 * button and keyboard actions both go through preSignIn, which calls signIn; signIn ends in either
 * onSignedIn or onSignInError, and setBusy brackets the wait. At start, a name already stored in
 * Prefs lets the user resume that session or clear it. Internal builds get an extra button that
 * opens SpeechActivity.
 */
package com.pixplicity.audiorecorder

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.pixplicity.audiorecorder.util.ShareUtil
import com.pixplicity.easyprefs.library.Prefs
import java.util.Locale

/**
 * Main activity.
 */
class MainActivity : BaseActivity() {

    companion object {
        /**
         * Prefs keys; a reset clears both together so the stored name and its count stay in step.
         */
        const val KEY_NAME = "subject_name"
        const val KEY_COUNT = "rec_count"

        private const val MINIMUM_NAME_LENGTH = 3

        const val FLAVOR_INTERNAL = "internal"
        const val FLAVOR_DEMO = "demo"

        private val TAG = MainActivity::class.java.simpleName
    }

    public override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_main)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // The test button gets a listener only in the internal flavor; in other flavors tapping it
        // does nothing.
        if (BuildConfig.FLAVOR == FLAVOR_INTERNAL) {
            findViewById<AppCompatButton>(R.id.bt_test).setOnClickListener {
                val intent = Intent(this@MainActivity,
                        SpeechActivity::class.java)
                startActivity(intent)
            }
        }

        // Done, next and go on the keyboard run the same validation as the continue button;
        // returning true consumes the action, and any other action returns false.
        findViewById<TextInputEditText>(R.id.et_name).setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_NEXT, EditorInfo.IME_ACTION_GO -> {
                    preSignIn()
                    true
                }
                else -> false
            }
        }

        findViewById<AppCompatButton>(R.id.bt_continue).setOnClickListener {
            preSignIn()
        }

        // A stored name skips the text field: Continue passes it straight to signIn without going
        // through preSignIn's cleanup or length check.
        Prefs.getString(KEY_NAME, null)?.let { name ->
            AlertDialog.Builder(this)
                    .setMessage("Would you like to continue with the session for '$name'?")
                    .setPositiveButton("Continue") { _, _ ->
                        signIn(name)
                    }
                    .setNegativeButton("Reset") { _, _ ->
                        Prefs.remove(KEY_NAME)
                        Prefs.remove(KEY_COUNT)
                    }
                    .create()
                    .also { it.show() }
        }
    }

    private fun preSignIn() {
        // The cleaned name is written back into the field, so the user sees what will be used; for
        // example " Test User?" becomes "test-user".
        var name = findViewById<TextInputEditText>(R.id.et_name).text.toString()

        name = name.trim()
        // Strips the characters . : ; / \ ? * wherever they appear.
        name = name.replace(Regex("[.:;/\\\\?*]"), "")
        // Each whitespace character is replaced on its own, so "a  b" becomes "a--b".
        name = name.replace(Regex("\\s"), "-")
        name = name.toLowerCase(Locale.ENGLISH)

        findViewById<TextInputEditText>(R.id.et_name).setText(name)

        // The length is measured after cleanup, so "a.b" shrinks to "ab" (2 characters) and is
        // rejected.
        if (name.isEmpty() || name.length < MINIMUM_NAME_LENGTH) {
            findViewById<TextInputLayout>(R.id.tiv_name).error = "Please enter a name with at least 3 characters"
        } else {
            findViewById<TextInputLayout>(R.id.tiv_name).error = null
            signIn(name)
        }
    }

    private fun signIn(name: String) {
        // Disables the continue button while the request is pending, so repeated taps cannot start
        // a second sign-in.
        setBusy(true)

        val firebaseAuth = FirebaseAuth.getInstance()
        // An existing Firebase user is reused; an anonymous sign-in happens only when no user is
        // present.
        if (firebaseAuth.currentUser == null) {
            firebaseAuth
                    .signInAnonymously()
                    .addOnSuccessListener {
                        // Success is checked again against currentUser; if it is still null, the
                        // error path runs with no exception.
                        if (firebaseAuth.currentUser == null) {
                            onSignInError()
                        } else {
                            onSignedIn(name)
                        }
                    }
                    .addOnFailureListener { e ->
                        onSignInError(e)
                    }
        } else {
            Log.d(TAG, "Firebase user: " + firebaseAuth.currentUser)
            onSignedIn(name)
        }
    }

    /**
     * The Try again button re-runs preSignIn, which reads the text field again rather than reusing
     * the name that failed.
     */
    fun onSignInError(e: Exception? = null) {
        Log.e(TAG, "Failed to sign in to Firebase", e)
        setBusy(false)
        AlertDialog.Builder(this)
                .setMessage("Failed creating a session. Are you connected to the internet?")
                .setPositiveButton("Try again")
                { _, _ ->
                    preSignIn()
                }
                .setNegativeButton("Cancel")
                { _, _ ->
                }
                .create()
                .also { it.show() }
    }

    private fun setBusy(busy: Boolean) {
        findViewById<ProgressBar>(R.id.pb_sync_busy).visibility = if (busy) View.VISIBLE else View.GONE
        // The button is enabled exactly when the progress bar is hidden.
        findViewById<AppCompatButton>(R.id.bt_continue).isEnabled = busy.not()
    }

    private fun onSignedIn(name: String) {
        // Clears the busy state before leaving, so the button is usable again when the user
        // returns to this screen.
        setBusy(false)
        // Start the screen to record audio samples
        val intent = Intent(this@MainActivity, RecordActivity::class.java)
        intent.putExtra(RecordActivity.EXTRA_NAME, name)
        startActivity(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    /**
     * The feedback item hands off to ShareUtil.sendEmail; other items fall through to the default
     * handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_feedback -> {
                ShareUtil.sendEmail(this)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

}
